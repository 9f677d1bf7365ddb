/*
 * Pairs a workspace file with the document parsed from it. The equals and hashCode come unchanged
 * from FileEditorInput, so two inputs for the same file count as equal whatever their documents.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.mldoc.Document;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The input of an editor showing a workspace file together with its parsed markup document, so
 * that the editor's contributions (such as JSP breakpoints) work on the document model.
 */
public class WideDocEditorInput extends FileEditorInput {

    /** The parsed document of the file. */
    private final Document mDocument;

    /**
     * Creates the input.
     *
     * @param file the workspace file
     * @param document the parsed document of the file
     */
    public WideDocEditorInput(IFile file, Document document) {
        super(file);
        // The document is kept exactly as passed; this class never parses again when the file
        // changes.
        mDocument = document;
    }

    /**
     * Returns the parsed document of the file.
     *
     * @return the document
     */
    public Document getDocument() {
        return mDocument;
    }
}

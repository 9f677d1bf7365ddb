/*
 * Moves a requested JSP breakpoint to the first usable place at or after the chosen line.
 * getValidBreakpointLocation turns the line into a character offset and hands it to
 * DocumentBuilder, a MapBuilder that walks the document's elements. For root-level elements only,
 * its match methods either accept the offset or push it forward to the start of a later scriptlet,
 * text run or tag, and the first hit ends the walk. The resulting offset is then mapped back to a
 * line.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.appserver.MapBuilder;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.jsp.TagFileDefinition;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.assist.ScanInfo;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;

import java.io.IOException;
import java.net.URL;

import org.eclipse.jface.text.IDocument;

/**
 * Figure out the correct location for a breakpoint in a JSP file.
 */
public class JspBreakpointLocationVerifier {

    /**
     * Finds the next available breakpoint on the <code>doc</code>
     * @param doc The IDocument
     * @param line Suggested breakpoint line location
     * @return Fixed breakpoint line or -1
     */
    public int getValidBreakpointLocation( Document mlDocument, IDocument doc, int line ) {

        try {
	        int startOffset = doc.getLineOffset(line);
	        // The editor's current text is passed in so the walk sees unsaved edits (see
	        // loadJspSource).
	        DocumentBuilder builder = new DocumentBuilder(mlDocument, doc.get());
	        int newOffset = builder.getValidOffset(startOffset);
	        if(newOffset == -1) {
	            return -1;
	        }
	        line = doc.getLineOfOffset(newOffset);
        }
        catch (Exception e) {
            // could not set the valid breakpoint
            WideDebugger.log(e);
            // Any failure, including an out-of-range line, is logged and reported the same way as
            // finding no valid spot.
            return -1;
        }
        return line + 1;
    }
    
    /**
     * Walks the document to find the first valid breakpoint offset
     * at or after a given offset.
     */
    static class DocumentBuilder extends MapBuilder {

        /**
         * Holds the offset being searched for on entry, and the accepted breakpoint offset once
         * mFound is true.
         */
        int mOffset; 
        boolean mFound = false;
        private String mText;
        
        DocumentBuilder(Document document, String text) {
            super(document);
            this.mText = text;
        }

        public int getValidOffset(int offset) {
            mFound = false;
            mOffset = offset;
            try {
                buildForFile();
            } catch (DocumentException e) {
                return -1;
            } catch (IOException e) {
                return -1;
            }
            
            if(mFound) {
                return mOffset;
            }
            return -1;
        }

        /**
         * Matches scriptlet code lines
         * @param element A doc element
         */
        protected void matchCodeLines(DocumentElement element) {
            
            if (!isRootLevel()) {
                return;
            }
            
            String text = element.getText();
            /*
             * So far we only match the scriptlets (<% ... %>)
             */
            if(text.startsWith("<")){
	            ScannerTagInfo info = Scanner.scanTag(text, element.getDocument());
	            boolean scriptTag = false;
                // tag type 7: scripting
                if (info.getTagType() == ScannerTagInfo.SCRIPTING) {
                    ScanInfo hInfo = info.getScriptHandler().getScanInfo(text);
                    scriptTag = ((hInfo != null) && hInfo.isTag());
                }
	            // Only plain <% scriptlets count; a scripting tag whose script handler reports it
	            // as a tag is excluded.
	            if (info.getTagType() == ScannerTagInfo.SCRIPTING && 
                        !scriptTag && text.startsWith("<%")) {
	                int start = startOfTagOffset(element);
	                int end = endOfTagOffset(element);
	                
	                // An offset inside the scriptlet is kept as it is. One before it jumps to its
	                // start, so offset 30 with a scriptlet at 50–80 becomes 50. One after it
	                // leaves the search going.
	                if (mOffset >= start && mOffset <= end ) 
	                    mFound = true;
	                else if(mOffset < start){
	                    mFound = true;
	                    mOffset = start;
	                }
	                
	            }
            }
        }
        
        protected void matchElText(DocumentElement element, int left, int right) {
            if(!isRootLevel()) {
                return;
            }
            // Text matches only when it starts at or after the offset; an offset inside a text run
            // is not accepted here.
            if(mOffset <= left) {
                mFound = true;
                mOffset = left;
            }
        }
        
        
        /**
         * Match jst tag, but only interested in custom tags 
         * @param element DocumentElement for the tag 
         */
        protected void matchCustomTag(DocumentElement element, JspTagDefinition jstDefinition) {
            matchCommon(element);
        }
        
        /**
         * Call a tag from a tag
         * @param  element Document element for the tag
         * @param  tagDefinition Tag call
         */
        protected void matchTagTag(DocumentElement element, TagFileDefinition tagDefinition) {            
            matchCommon(element);
        }

        protected boolean matchElement(DocumentElement element) throws IOException, DocumentException {
            boolean stop = super.matchElement(element); 
            // Once any match method has set mFound, true is returned so the walk can stop at the
            // first hit rather than letting later elements push the offset further.
            if(mFound) {
                return true;
            }
            return stop;
        }
        
        protected void matchEndCustomTag(DocumentElement element, JspTagDefinition jstDefinition) {
            matchCommon(element);
        }
        protected void matchEndTagTag(DocumentElement element, TagFileDefinition tagDefinition) {
            matchCommon(element);
        }
        
        
        /**
         * Match a JSP tag
         * @param element 
         */
        protected void matchJspTag(DocumentElement element) throws IOException, DocumentException {
            matchCommon(element);
        }


        protected void matchJspBody(DocumentElement element) {
            matchCommon(element);
        }

        protected void matchSimpleCustomTag(DocumentElement element, JspTagDefinition jstDefinition) {
            matchCommon(element);
        } 

        protected void matchSimpleEndCustomTag(DocumentElement element, JspTagDefinition jstDefinition) {
            matchCommon(element);
        }


        /**
         * Shared by every tag kind: a tag at or after the offset snaps it to the tag's start,
         * while a tag that begins before it is passed over.
         */
        private void matchCommon(DocumentElement element) {
            if (!isRootLevel()) {
                return;
            }
            int start = startOfTagOffset(element);
            
            if (mOffset <= start) {
                mFound = true;
                mOffset = start;
            }
        }
        
        protected String loadJspSource(URL url) throws IOException {
            // For the document being checked, the supplied text replaces loading from its URL; any
            // other URL, or a null text, falls back to the normal load.
            if(mDocument.getDocumentUrl().equals(url) && mText != null) {
                return mText;
            }
            return super.loadJspSource(url);
        }
    }
}

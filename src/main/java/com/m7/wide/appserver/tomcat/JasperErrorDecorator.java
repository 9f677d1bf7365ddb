package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.AbstractErrorDecorator;

import java.io.File;
import java.util.regex.Pattern;

public class JasperErrorDecorator extends AbstractErrorDecorator {
  public JasperErrorDecorator(int offset) {
    super(compilePatterns(), offset);
  }

  /**
   * The two messages put file and line in opposite order, hence the swapped group numbers. The
   * second pattern excludes the platform path separator from the file name.
   */
  private static PatternInfo[] compilePatterns() {
    PatternInfo[] info = null;
    try {
      info = new PatternInfo[] {
          // Pattern for Jasper exceptions that report "file.jsp(line,column)"
          new PatternInfo(Pattern.compile("org\\.apache\\.jasper\\.(?:compiler\\.)?\\w+Exception:"
              + "\\s+(/\\S+.jsp)\\((\\d+),(\\d+)\\)"), 1, 2),

          // Pattern for "An error occurred at line: N in the jsp file: /file.jsp" messages
          new PatternInfo(Pattern.compile("An error occurred at line: ([0-9]+)"
              + " in the jsp file: /([^" + File.pathSeparator + "]+\\.jsp)"), 2, 1) };
    } catch (Exception e) {
      // fall back to no patterns
    } finally {
      // Any failure here yields an empty array, never null.
      if (info == null) {
        info = new PatternInfo[0];
      }
    }
    return info;
  } 
}

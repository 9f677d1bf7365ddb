/*
 * Builds the single regex the base decorator uses to find JSP locations written as //[
 * /dir/page.jsp; Line: 42], with group 1 as the JSP path and group 2 as the line number.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.wide.appserver.AbstractErrorDecorator;

import java.io.File;
import java.util.regex.Pattern;

public class JspErrorDecorator extends AbstractErrorDecorator {

    public JspErrorDecorator(final int linebase) {
    	super(compilePatterns(),linebase);
    }
    
    private static PatternInfo[] compilePatterns(){
        PatternInfo [] retval=null;
        try {
	        retval = new PatternInfo[] {
	                new PatternInfo(
	                        Pattern.compile(
	                                "//\\[\\s/([^"+ File.pathSeparator + "]+\\.jsp);\\sLine:\\s([0-9]*)\\]"
	                                        ), 1, 2) };
        }
        catch(Exception e){
        	// fall back to an empty pattern list
        }
        finally{
        	// Always hands the superclass a non-null array, empty if building the pattern threw.
        	if(retval==null)
        		retval=new PatternInfo[]{};
        }
        return retval;
    }

}

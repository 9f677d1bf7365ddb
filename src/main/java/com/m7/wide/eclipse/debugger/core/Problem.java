/*
 * Base for configurable debugger problems. createProblem turns an XML problem element into an
 * instance by reflection, then calls initialize so the subclass can read its settings. detect
 * inspects a thread stopped at a breakpoint and returns a ProblemDescription. propertyFromElement
 * and formatMessage are helpers for subclasses, and this class only reads mCause and mException,
 * never assigns them.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.util.XmlUtil;
import com.m7.wide.eclipse.debugger.WideDebugger;

import java.text.MessageFormat;

import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Problem 
{
	protected String mCause;
	protected String mException;
		
	public abstract void initialize(Element elem);

	public abstract ProblemDescription detect(IJavaThread thread, IJavaBreakpoint bpoint);
	
	public static Problem createProblem(Element problemElem)
	{
		String className = XmlUtil.getElemAttrValue(problemElem,"class");
		// A missing or empty class attribute falls back to PatternProblem.
		if ( className==null || className.length()==0 )
			className ="com.m7.wide.eclipse.debugger.core.problems.PatternProblem";

		Problem problem = null;
		// On a load or instantiation failure the error is logged and null is returned. A class
		// that is not a Problem raises ClassCastException instead.
		try 
		{
			Class clazz = Class.forName(className);
			problem = (Problem)clazz.newInstance();
			problem.initialize(problemElem);
		} 
		catch (ClassNotFoundException e) 
		{
			WideDebugger.log("Problem class "+className,e);
		} 
		catch (InstantiationException e) 
		{
			WideDebugger.log(e);
		} 
		catch (IllegalAccessException e) 
		{
			WideDebugger.log(e);
		}
		
		return problem;
	}

	public String getException()
	{	
		return mException;
	}

	public String getCause()
	{
		return mCause;
	}
	
	/**
	 * Looks only at direct children and takes the first element whose name matches ignoring case.
	 * It joins that element's child node values, so <Cause>a<![CDATA[b]]></Cause> looked up as
	 * "cause" gives "ab". Returns null when no child matches.
	 */
	protected static String propertyFromElement(Element root, String propertyName)
	{
		NodeList 	serverNodeList = root.getChildNodes();
		
		// iterate through the child nodes.
		
		for ( int i = 0; i < serverNodeList.getLength(); ++i )
		{
			Node serverNode = serverNodeList.item(i);
			short type = serverNode.getNodeType();
		
			if ( type==Node.ELEMENT_NODE )
			{
				Element serverElement = (Element)serverNode;
	
				if ( serverElement.getNodeName().equalsIgnoreCase(propertyName) )
				{
					StringBuffer text = new StringBuffer();
					
					for (Node child = serverElement.getFirstChild(); child != null; child = child.getNextSibling())
						text.append( child.getNodeValue() );
					
					return text.toString();
				}
			}
		}
		
		return null;
	}

	protected String formatMessage(String exception, String detailMessage, String path)
	{
		String pattern = DebuggerCoreMessages.getString("Problem.messageFormat_3");
		// Placeholders {0}, {1} and {2} receive exception, detailMessage and path, in that order.
		return MessageFormat.format(pattern,new String[]{exception, detailMessage, path});
	}
}

/*
 * Builds the "Available Variables" list for a suspended JSP frame. It starts with the frame's Java
 * locals, then adds variables declared in the JSP document, whose values it fetches by calling
 * findAttribute on the page context in the debuggee. Declared variables that have no value are
 * still listed, marked with flag 1. Each variable is reused from the cache by key when possible.
 * All of them go back to the cache, and the result is sorted by name. When the frame resumes or
 * the task turns invalid, the method returns null. It checks before the work starts, between the
 * two phases, and before each document variable.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.VariableIterator;
import com.m7.wide.mldoc.elemkit.ServerScriptElem;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jface.resource.ImageDescriptor;

public class UserJspVariableContext extends AbstractJspVariableContext
{	
	private boolean mFirstTime = true;

	public UserJspVariableContext(IDebugTarget target)
	{
		super(target);
	}
	
	public String getLabel() 
	{
		return DebuggerCoreMessages.getString("AvailableVariablesContext.Available_Variables");
	}
	
	public boolean hasVariables() 
	{
		return true;
	}
		
	public JspVariable[] getVariables(JspFrame frame, int flags, DebuggerTask task) throws DebugException 
	{
		// Returning null rather than an empty array tells the caller the listing was abandoned.
		if ( !frame.isSuspended() ||  !task.isValid() )
			return null;
		
		DebugTarget target = (DebugTarget)getDebugTarget();
		ArrayList variablesList = new ArrayList();

		// create JSP variable from all JDI local variables		
		IJavaDebugTarget javaTarget = (IJavaDebugTarget)target.getAdapter(IJavaDebugTarget.class);
		// The page context variable name comes from the server's JSP services, so it can differ
		// between servers.
		String pageContextVariableName 	= (String)target.getJspServices().getProperty("PAGE_CONTEXT_VARIABLE_NAME");
		IJavaStackFrame javaStackFrame = (IJavaStackFrame)frame.getAdapter(IJavaStackFrame.class);
		IJavaVariable pageContextVariable = javaStackFrame.findVariable(pageContextVariableName);
		// Records names already listed, so the first occurrence wins and a local shadows a
		// document variable with the same name.
		HashSet varNames = new HashSet();
		String name;
		JspVariable var;
		
		IJavaVariable[] locals = javaStackFrame.getLocalVariables();
		if (locals != null)
		{
			int n = locals.length;
			for (int i = 0; i<n; ++i)
			{	
				name = locals[i].getName();
				// Locals whose names start with an underscore are excluded, and so are repeated
				// names.
				if ( name.startsWith("_") || varNames.contains(name) )
					continue;
								
				// A local whose value does not adapt to IJavaValue is neither listed nor recorded,
				// so a document variable with that name can still appear.
				IJavaValue value = (IJavaValue)locals[i].getValue().getAdapter(IJavaValue.class);				
				if (value != null)
				{
					var = getJspVariable(name, value, name, flags);	
					variablesList.add(var);
					
					varNames.add(name);
				}
			}
		}
		
		// Checked again because reading the locals talked to the target VM and the frame may have
		// resumed meanwhile.
		if ( !frame.isSuspended() ||  !task.isValid() )
			return null;
			
		if ( pageContextVariable != null ) 
		{						
			IValue value = pageContextVariable.getValue();
			if ( value instanceof IJavaObject ) 
			{
				IJavaObject pageContext = (IJavaObject)value;
	
				Document doc = getDocument(target, frame);		
				if (doc != null)	
				{
					IJavaValue nullValue,attribute; 
					IJavaValue jdiName;

					nullValue = javaTarget.nullValue();
					
					VariableIterator iter = new VariableIterator(doc);
					while (iter.hasNext()) 
					{
						if ( !frame.isSuspended() ||  !task.isValid() )
							return null;
								
						Variable variable = iter.nextVar();	
						name = variable.getName(); 
					
						// Variables from a ServerScriptElem are skipped before they are added to
						// varNames.
						if (iter.getElem() instanceof ServerScriptElem)
							continue;
						
						if ( varNames.contains(name) )
							continue;
						varNames.add(name);

						// Starting from the null value makes a failed findAttribute call look like
						// a missing attribute.
						attribute = nullValue;
						jdiName = javaTarget.newValue(name);
						try 
						{
							// Invokes findAttribute(String) in the debuggee on the suspended
							// thread. The string is its JNI signature, and false asks for a normal
							// virtual call, not a super call.
							attribute = pageContext.sendMessage("findAttribute",
																"(Ljava/lang/String;)Ljava/lang/Object;",
																new IJavaValue[] { jdiName },
																(IJavaThread)frame.getThread().getAdapter(IJavaThread.class),
																false);
						} 
						catch (DebugException e) 
						{
							WideDebugger.log(e);
						}
												
						// For example, a page context named pageContext and the name user give
						// pageContext.findAttribute("user").
						String expression = pageContextVariableName+".findAttribute(\"" + name + "\")";
												
						if ( !attribute.equals(nullValue) )
						{
							var = getJspVariable(name, attribute, expression, flags);
							variablesList.add(var);
						}
						else 
						{				
							// Without a value the key uses the declared type from the document. A
							// user variable of type Foo gets the key string userFoo plus the null
							// value.
							VariableKey key = new VariableKey(name+variable.getType().getName(),attribute);
							var = fromCache(key);
							// flag value 1 marks the variable as not initialized
							if ( var==null )
								var = new JspVariableImpl(getDebugTarget(), name, variable.getType().getName(), 
														  nullValue, 1, expression, flags, key);
	
							variablesList.add(var);
						}
					}
				}
			}
		}
		
		// Hands every listed variable to cacheAll, the counterpart of the fromCache lookups.
		cacheAll(variablesList);
		
		JspVariable[] result = (JspVariable[])variablesList.toArray(new JspVariable[variablesList.size()]);

		// Sorts case-insensitively, so b, A, C come out as A, b, C.
		Arrays.sort(result, new Comparator() {
			public int compare(Object o1, Object o2) {
				return (((JspVariable)o1).getName()).compareToIgnoreCase(((JspVariable)o2).getName());
			}
		});
		return result;
	}
	
	/**
	 * Prefers the document stored under DOCUMENT in an existing line map. Otherwise it parses the
	 * JSP at the web app root joined with the stack frame's source name. Any exception is logged
	 * and null is returned, which skips the document phase.
	 */
	private Document getDocument(DebugTarget target, JspFrame frame) 
	{
		Document doc = null;
		
		try 
		{
			LineMapManager lineMapManager = (LineMapManager)target.getAttribute("LINE_MAP_MANAGER");
			
			IJavaStackFrame javaStackFrame = (IJavaStackFrame)frame.getAdapter(IJavaStackFrame.class);
			LineMap lineMap = lineMapManager.getExistingMap(frame.getSourceName());
			if (lineMap == null) 
			{		
				DebugConfiguration debugConfig = (DebugConfiguration)target.getAttribute("DEBUG_CONFIG");
				WebApp webApp = debugConfig.getWebApp();
				// Resolved relative to the root, so root file:/app/ and source index.jsp give
				// file:/app/index.jsp.
				URL fileUrl = new URL(webApp.getRootUrl(), javaStackFrame.getSourceName());
				doc = DocumentFactory.createDocument(fileUrl, webApp);
			} 
			else 
			{
				doc = (Document)lineMap.getProperty("DOCUMENT");
			}
		} 
		catch (Exception e) 
		{
			WideDebugger.log(e);
		}
		
		return doc;
	}
	
	/**
	 * Returns the cached variable for the value or creates a new one.
	 */
	private JspVariable getJspVariable(String name, IJavaValue attribute, String expression, int flags) 
		throws DebugException 
	{
		JspVariable var;
		String type = attribute.getReferenceTypeName();
		
		// The key joins name, runtime type and value, so the same name with a different type or
		// value yields a new variable.
		VariableKey key = new VariableKey(name+type,attribute);
		var = fromCache(key);
		if ( var==null )
			var = new JspVariableImpl(getDebugTarget(),name, type, attribute, expression, flags, key);

		return var;
	}
	
	public ImageDescriptor getImageDescriptor()
	{
		return Plugin.getImageDescriptor("valref-edit.gif");
	}
}

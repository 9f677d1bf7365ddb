/*
 * Builds Problem objects from problem XML elements with Problem.createProblem and runs their
 * detect method against a thread and a breakpoint made by dynamic proxies. The text of every
 * description returned is collected. The proxies answer the exception's type name and message, and
 * answer every other call with a further proxy, so detect can walk from thread to stack frame to
 * exception value with no VM. One test uses an inline pattern problem; the other uses the packaged
 * struts-exceptions.xml.
 */
package com.m7.wide.eclipse.debugger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.eclipse.debugger.core.problems.PatternProblem;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Advisor turns the problem descriptions of an XML file into problems, which explain an
 * exception thrown in the debugged server by its message.
 */
public class ProblemTest {

    /**
     * A thread suspended at an exception breakpoint, the exception having the given message.
     */
    private static Object suspended(final Class type, final String exception, final String message) {
        // getTypeName answers the exception class name and getValueString the message. getAdapter
        // answers the proxy itself, so adapting keeps the same answers. Any other method answers a
        // new proxy of its declared return type, carrying the same exception and message.
        // getTopStackFrame is answered with an IJavaStackFrame proxy rather than its declared
        // return type.
        return Proxy.newProxyInstance(ProblemTest.class.getClassLoader(), new Class[] {type},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("getTypeName")) {
                        return exception;
                    } else if (name.equals("getValueString")) {
                        return message;
                    } else if (name.equals("getAdapter")) {
                        return proxy;
                    }
                    Class result = name.equals("getTopStackFrame") ? IJavaStackFrame.class
                                                                   : method.getReturnType();
                    return suspended(result, exception, message);
                }
            });
    }

    /**
     * Every problem is asked in turn, each with a fresh thread and breakpoint. A null description
     * means no match, so the list holds the texts of the matching problems in list order.
     */
    private static List detect(List problems, String exception, String message) {
        List texts = new ArrayList();
        for (int i = 0; i < problems.size(); i++) {
            ProblemDescription description = ((Problem) problems.get(i)).detect(
                (IJavaThread) suspended(IJavaThread.class, exception, message),
                (IJavaBreakpoint) suspended(IJavaBreakpoint.class, exception, message));
            if (description != null) {
                texts.add(description.getText());
            }
        }
        return texts;
    }

    /**
     * Every element must yield a problem; a null from createProblem fails the test at that
     * element.
     */
    private static List createProblems(NodeList problemElements) {
        List problems = new ArrayList();
        for (int i = 0; i < problemElements.getLength(); i++) {
            Problem problem = Problem.createProblem((Element) problemElements.item(i));
            assertNotNull(problem);
            problems.add(problem);
        }
        return problems;
    }

    @Test
    public void problemNamingNoClassIsAPatternProblem() throws Exception {
        // The pattern captures the word after "No", and {0} in the cause takes that first group.
        // So "No user here" gives the cause "Add user.", and the text reads "exception: message
        // (cause)".
        String xml = "<problem><exception>java.lang.IllegalStateException</exception>"
                     + "<pattern>No (\\w+) here</pattern><cause>Add {0}.</cause></problem>";
        List problems = createProblems(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes())).getElementsByTagName("problem"));

        // An element that names no problem class gives a PatternProblem.
        assertTrue(problems.get(0) instanceof PatternProblem);
        // List.toString wraps the single text in square brackets.
        assertEquals("[java.lang.IllegalStateException: No user here (Add user.)]",
                     detect(problems, "java.lang.IllegalStateException", "No user here").toString());
    }

    @Test
    public void shippedStrutsProblemsExplainStrutsMessages() throws Exception {
        // The relative resource name resolves against ExceptionListener's package, so the file
        // lies in that package's resources folder.
        List problems = createProblems(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ExceptionListener.class.getResourceAsStream("resources/struts-exceptions.xml"))
            .getElementsByTagName("problem"));
        String jspException = "javax.servlet.jsp.JspException";

        // Exactly one packaged problem must match each message. For the first message, the
        // property userName is turned into the getter name getUserName() in the cause.
        List noGetter = detect(problems, jspException, "No getter method for property userName of bean"
                               + " org.apache.struts.taglib.html.BEAN");
        assertEquals(1, noGetter.size());
        assertTrue(noGetter.toString(), noGetter.get(0).toString().contains(
            " (The form bean has no public getUserName() method for the property userName:"));
        List formBean = detect(problems, jspException,
                               "Cannot find bean org.apache.struts.taglib.html.BEAN in any scope");
        assertEquals(1, formBean.size());
        assertTrue(formBean.toString(), formBean.get(0).toString().contains("outside of an html:form tag"));
    }
}

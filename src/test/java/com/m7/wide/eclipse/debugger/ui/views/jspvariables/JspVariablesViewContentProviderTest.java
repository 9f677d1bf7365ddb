/*
 * Checks that JspVariablesViewContentProvider lists the variables of a JspVariable's value as that
 * variable's children, and that it maps such a child back to the JspVariable as its parent. It
 * also checks that, when the value cannot be read, the provider returns no children and passes the
 * DebugException to the DebugExceptionHandler given to its constructor. All debug model objects
 * are dynamic proxies from stub, each answering one named method with a fixed result or throwing
 * it.
 */
package com.m7.wide.eclipse.debugger.ui.views.jspvariables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.m7.wide.eclipse.debugger.core.JspVariable;
import com.m7.wide.eclipse.debugger.ui.views.DebugExceptionHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.junit.Test;

/**
 * The JSP Variables tree below a JSP variable: the variables of its value, or none with the
 * failure handed to the view when the value cannot be read.
 */
public class JspVariablesViewContentProviderTest {

	@Test
	public void variableChildrenAreTheVariablesOfItsValueAndFailuresGoToTheHandler() {
		// Collects, in order, every exception the provider hands to its handler, so the test can
		// count them and check their identity.
		final List handled = new ArrayList();
		JspVariablesViewContentProvider provider = new JspVariablesViewContentProvider(new DebugExceptionHandler() {
			public void handleException(DebugException ex) {
				handled.add(ex);
			}
		});
		// With a null method name no method matches in stub, so this variable answers null to
		// everything and has no link of its own to bean.
		IVariable field = (IVariable)stub(IVariable.class, null, null);
		IVariable[] fields = new IVariable[] {field};
		// The chain bean.getValue().getVariables() yields this very fields array, so the expected
		// children are exactly field.
		JspVariable bean = (JspVariable)stub(JspVariable.class, "getValue", stub(IValue.class, "getVariables", fields));

		assertArrayEquals(fields, provider.getChildren(bean));
		// field's proxy knows nothing of bean, so this passes only because the getChildren call
		// above let the provider remember the parent. Keep this assert after that call.
		assertSame(bean, provider.getParent(field));

		DebugException failure = new DebugException(new Status(IStatus.ERROR, "test", "target gone")); //$NON-NLS-1$ //$NON-NLS-2$
		// getVariables throws failure unwrapped, because IValue.getVariables declares
		// DebugException; a proxy would wrap an undeclared checked exception in
		// UndeclaredThrowableException instead.
		JspVariable broken = (JspVariable)stub(JspVariable.class, "getValue", stub(IValue.class, "getVariables", failure));

		// The failing value gives an empty array, not null, and the provider reports the failure
		// only once, passing the same instance it caught.
		assertEquals(0, provider.getChildren(broken).length);
		assertEquals(1, handled.size());
		assertSame(failure, handled.get(0));
	}

	/**
	 * An instance of the interface whose named method returns the given result (or throws it
	 * when it is an exception); other methods return null.
	 */
	private static Object stub(Class type, final String method, final Object result) {
		// The proxy implements only the given interface and lives in that interface's class
		// loader, so the interface must be visible there.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				// hashCode and equals are answered by identity because the null fallback below
				// would make Proxy throw NullPointerException when unboxing a primitive result.
				// Identity answers also keep proxies usable as map keys.
				if (m.getName().equals("hashCode")) { //$NON-NLS-1$
					return new Integer(System.identityHashCode(proxy));
				}
				if (m.getName().equals("equals")) { //$NON-NLS-1$
					return Boolean.valueOf(proxy == args[0]);
				}
				// Every overload with this name matches, and a null name never matches, since
				// equals(null) is false.
				if (m.getName().equals(method)) {
					if (result instanceof Throwable) {
						throw (Throwable)result;
					}
					return result;
				}
				// Any other method returns null, which is fine for methods returning objects; a
				// stubbed method with another primitive return type would make the proxy throw
				// NullPointerException.
				return null;
			}
		});
	}
}

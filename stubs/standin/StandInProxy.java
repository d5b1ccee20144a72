// Stand-in for the program's server: exports a service object under a remote interface.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.List;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;

/**
 * Exports a service as a remote interface: each call goes to the service's public method of the
 * same name and parameters; a method the service does not have is refused. After a call that
 * changes data the store is saved.
 */
class StandInProxy implements InvocationHandler {

	/** The exported objects: the RMI runtime holds them only weakly. */
	private static final List<Object> m_Exported = new LinkedList<Object>();

	private final Object m_Service;
	private final StandInData m_Data;

	private StandInProxy(Object service, StandInData data) {
		m_Service = service;
		m_Data = data;
	}

	@SuppressWarnings("unchecked")
	static <T extends Remote> T export(Class<T> iface, Object service, StandInData data) throws RemoteException {
		T proxy = (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new StandInProxy(service, data));
		synchronized (m_Exported) {
			m_Exported.add(proxy);
		}
		return (T) UnicastRemoteObject.exportObject(proxy, 0, RMISSLClientSocketFactory.getInstance(), RMISSLServerSocketFactory.getInstance());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class)
			return method.invoke(this, args);
		Method impl;
		try {
			impl = m_Service.getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			throw new RemoteException("The stand-in server does not offer " + method.getName());
		}
		try {
			synchronized (m_Data) {
				Object result = impl.invoke(m_Service, args);
				if (method.getName().matches("(insert|update|upsert|delete|save|set|replace).*"))
					m_Data.save();
				return result;
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}

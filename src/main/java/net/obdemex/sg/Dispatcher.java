/*
 * Builds a dynamic proxy that implements both a listener interface L and IDispatcher. Calls to add
 * and remove on the proxy manage its listener list, and any L method called on the proxy is
 * forwarded to every registered listener. Methods declared by neither interface, such as Object's
 * hashCode and toString, are run on a private placeholder object instead.
 */
package net.obdemex.sg;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dispatcher {

    /**
     * typeParameterClass must be an interface, since Proxy.newProxyInstance rejects classes.
     */
    public static <L> L createDispatcher(final Class<L> typeParameterClass) {
        @SuppressWarnings("unchecked")
        L proxy = (L) Proxy.newProxyInstance(typeParameterClass.getClassLoader(),
                new Class[]{
                        typeParameterClass,
                        IDispatcher.class
                },
                new InvocationHandler() {
                    // Each createDispatcher call gets its own list; because it is copy-on-write, a
                    // listener that adds or removes listeners during a broadcast does not change
                    // the loop already in progress.
                    final List<L> listeners = new CopyOnWriteArrayList<L>();
                    final Object object = new Object();

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                        // Only the method name is checked, so add and remove on IDispatcher are
                        // handled before any L dispatch; their boolean results come straight from
                        // the list.
                        if (IDispatcher.class.isAssignableFrom(method.getDeclaringClass())) {
                            if ("add".equals(method.getName())) {
                                return listeners.add((L) args[0]);
                            } else if ("remove".equals(method.getName())) {
                                return listeners.remove((L) args[0]);
                            }
                        }

                        Object retVal = null;

                        if (typeParameterClass.isAssignableFrom(method.getDeclaringClass())) {
                            // Every listener is called in insertion order and return values are
                            // discarded, so the proxy returns null. L methods with a primitive
                            // return type would then fail on unboxing. An exception from one
                            // listener stops the remaining ones and reaches the caller as it was thrown.
                            for (L listener : listeners) {
                                try {
                                    method.invoke(listener, args);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            }
                        } else {
                            // Here method is declared by Object, so results such as hashCode and
                            // toString describe the placeholder object, not the proxy or any
                            // listener.
                            retVal = method.invoke(object, args);
                        }

                        return retVal;
                    }
                });

        return proxy;
    }

    /**
     * Callers cast the proxy returned by createDispatcher to IDispatcher to register or drop
     * listeners.
     */
    public static interface IDispatcher<L> {
        boolean add(L listener);

        boolean remove(L listener);
    }
}

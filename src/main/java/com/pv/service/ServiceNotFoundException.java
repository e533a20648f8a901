/*
 * Raised when a requested service cannot be found. find returns the first ServiceNotFoundException
 * in a cause chain, the throwable itself included, or null when there is none.
 */
package com.pv.service;

public class ServiceNotFoundException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException(ServiceInfo type) {
        super(type, "Could not find " + type);
    }
    
    public static ServiceNotFoundException find(Throwable t) {
        while (t != null && !(t instanceof ServiceNotFoundException)) {
            t = t.getCause();
        }
        
        return (ServiceNotFoundException) t;
    }
}

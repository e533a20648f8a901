/*
 * Subclass of ServiceException for a service that failed. Each constructor passes its arguments
 * unchanged to the matching ServiceException constructor, so a null message is filled in from the
 * service and cause in the same way. The no-argument constructor calls the implicit super(), which
 * leaves the message, cause and service all null.
 */
package com.pv.service;

/**
 * A service failed.
 * It also may indicate a dependency on the service failed.
 */
public class ServiceFailedException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceFailedException() {
    }
    
    public ServiceFailedException(String message) {
        super(message);
    }
    
    public ServiceFailedException(Throwable cause) {
        super(cause);
    }
    
    public ServiceFailedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public ServiceFailedException(com.pv.service.ServiceTypeInfo serviceInfo) {
        super(serviceInfo);
    }
    
    public ServiceFailedException(com.pv.service.ServiceTypeInfo serviceInfo, String message) {
        super(serviceInfo, message);
    }
    
    public ServiceFailedException(com.pv.service.ServiceTypeInfo serviceInfo, Throwable cause) {
        super(serviceInfo, cause);
    }
    
    public ServiceFailedException(com.pv.service.ServiceTypeInfo serviceInfo, String message, Throwable cause) {
        super(serviceInfo, message, cause);
    }
}

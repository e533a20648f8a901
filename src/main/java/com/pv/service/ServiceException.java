/*
 * Exception for problems loading a service, carrying the ServiceTypeInfo it concerns. The static
 * getExceptionForService turns any throwable into a ServiceException tied to a given service. An
 * exception that already names that service, or names no service, is reused. One naming a
 * different service is wrapped as a dependency failure, and anything else is wrapped as a new
 * ServiceException. When no message is given, the constructors build one from the service and the
 * cause.
 */
package com.pv.service;

/**
 * A problem occurred loading a service.
 * It also may indicate a dependency on the service failed.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    private ServiceTypeInfo service;

    public static ServiceException getExceptionForService(Throwable t, ServiceTypeInfo service) {
        if (t instanceof ServiceException) {
            ServiceException ex = (ServiceException) t;
            
            // Returning the same instance when no service is asked for, or when it already names
            // this one, keeps repeated calls from nesting exceptions.
            if (service == null || service.equals(ex.service))
                return ex;
            
            // An exception with no service is claimed in place, so the caller's object is changed
            // and returned rather than copied.
            if (ex.service == null) {
                ex.service = service;
                return ex;
            }
            
            // A failure recorded for some other service means this service failed through that
            // dependency.
            return new ServiceDependencyFailedException(service, ex);
        }
        
        return new ServiceException(service, t);
    }

    public ServiceException() {
        this(null, null, null);
    }

    public ServiceException(String message) {
        this(null, message, null);
    }

    public ServiceException(Throwable cause) {
        this(null, null, cause);
    }
    
    public ServiceException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public ServiceException(ServiceTypeInfo serviceInfo) {
        this(serviceInfo, null, null);
    }

    public ServiceException(ServiceTypeInfo serviceInfo, String message) {
        this(serviceInfo, message, null);
    }
    
    public ServiceException(ServiceTypeInfo serviceInfo, Throwable cause) {
        this(serviceInfo, null, cause);
    }

    public ServiceException(ServiceTypeInfo serviceInfo, String message, Throwable cause) {
        // An explicit message wins. Otherwise describe builds one, and with neither a service nor
        // a cause the message stays null.
        super(message != null ? message : describe(serviceInfo, cause), cause);
        
        service = serviceInfo;
    }

    /**
     * For example, a service and a cause give "Exception with service X:" then a newline and the
     * cause's toString; only a cause gives just its toString.
     */
    private static String describe(ServiceTypeInfo serviceInfo, Throwable cause) {
        if (serviceInfo != null || cause != null) {
            StringBuilder sb = new StringBuilder();
            
            if (serviceInfo != null) {
                sb.append("Exception with service ");
                sb.append(serviceInfo);
                
                if (cause != null)
                    sb.append(":\n");
            }
            
            if (cause != null) {
                sb.append(cause);
            }
            
            return sb.toString();
        }
        return null;
    }

    public final ServiceTypeInfo getServiceTypeInfo() {
        return service;
    }
    
    public final void setServiceTypeInfo(ServiceTypeInfo serviceInfo) {
        this.service = serviceInfo;
    }
}

package com.pv.service;

/**
 * ServiceException thrown when a dependency fails while loading a service.
 */
public class ServiceDependencyFailedException extends ServiceException {
private static final long serialVersionUID = 1L;
    
    public ServiceDependencyFailedException(ServiceTypeInfo info, ServiceException e) {
        // The message names the service being loaded and includes the failing dependency's text on
        // the next line.
        super(info, "While loading " + info + ":\n" + e, e);
    }
};

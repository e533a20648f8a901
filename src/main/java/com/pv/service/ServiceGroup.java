package com.pv.service;

/**
 * Marker interface for declaring a class as a group of services.
 */
public interface ServiceGroup {    
}

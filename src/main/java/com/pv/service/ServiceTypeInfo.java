package com.pv.service;

import java.lang.reflect.Field;

/**
    Basically, an immutable tuple containing the service object type, name,
    minimum required version, maximum tested version, and provider ID.
 */
public class ServiceTypeInfo
{
    public final Class<?> type;
    public final String name;
    public final Version version;
    public final Version minVersion;
    public final Object providerID;

    /**
        Construct a ServiceTypeInfo with a given type, empty name, null minimum
        version, null current version, and a null service provider ID.
    */
    public ServiceTypeInfo(Class<?> type)
    {
        this(type, "", null, null, null);
    }

    /**
        Construct a ServiceTypeInfo with a given type, a given name, null
        minimum version, null current version, and a null service provider ID.
    */
    public ServiceTypeInfo(Class<?> type, String name)
    {
        this(type, name, null, null, null);
    }

    /**
        Construct a ServiceTypeInfo with the given type, name, minimum version,
        maximum tested version, and service provider ID.
    */
    public ServiceTypeInfo(
        Class<?> type,
        String name,
        Version version,
        Version minVersion,
        Object providerID)
    {
        // Both bounds are optional; the order check runs only when both are given, so either may
        // be null.
        if (version != null && minVersion != null
                && version.compareTo(minVersion) < 0)
            throw new IllegalArgumentException("version is less than minVersion.");

        this.type = type;
        // A null name is stored as "" so matches(), equals() and hashCode() can call name methods
        // without null checks.
        this.name = (name == null) ? "" : name;
        this.version = version;
        this.minVersion = minVersion;
        this.providerID = providerID;
    }

    /**
        Construct a ServiceTypeInfo with the parameters included in a
        ServiceMember annotation, if any.  If no ServiceMember annotation
        is part of the field, then an empty name and null minimum version,
        current version, and service provider ID are used.
        @throws IllegalArgumentException If the version specified in the
            annotation is less than the specified minversion.
    */
    public ServiceTypeInfo(Field field)
    {
        // The cast picks the (ServiceTypeInfo, Field) constructor; a bare null would be ambiguous
        // between the two one-argument overloads.
        this((ServiceTypeInfo)null, field);
    }

    /**
        Construct a copy of another ServiceTypeInfo.
    */
    public ServiceTypeInfo(ServiceTypeInfo info)
    {
        this(info, null);
    }


    /**
        Internal function to construct either a copy or a
        ServiceTypeInfo from a ServiceMember annotation.
    */
    ServiceTypeInfo(ServiceTypeInfo info, Field field)
    {
        // Shared scratch for each annotation string read below.
        String s = null;

        if (info != null)
        {
            this.type = info.type;
            this.name = info.name;
            this.version = info.version;
            this.minVersion = info.minVersion;
            this.providerID = info.providerID;
        }
        else
        {
            // Extract a ServiceMember annotation..
            this.type = ServiceDependencies.elementType(field);
            final ServiceMember annotation = field.getAnnotation(ServiceMember.class);

            // Extract the name..
            s = (annotation != null) ? annotation.name() : null;
            this.name = (s != null) ? s : "";

            // Extract the version..
            s = (annotation != null) ? annotation.version() : null;
            // An empty annotation string means no version, so "" becomes null rather than a parse
            // error.
            this.version = (s == null || s.length() == 0) ? null : new Version(s);

            // Extract the minVersion..
            s = (annotation != null) ? annotation.minVersion() : null;
            this.minVersion = (s == null || s.length() == 0) ? null : new Version(s);

            // Same rule as the public constructor: version 2.0 with minVersion 3.0 is rejected.
            if (this.version != null && this.minVersion != null
                && this.version.compareTo(minVersion) < 0)
            {
                throw new IllegalArgumentException("version is less than minVersion.");
            }

            // Extract the providerID..
            this.providerID = null;
        }
    }

    /**
        Determine if this ServiceTypeInfo can be used in place of another.
        @return true If each of the following match or are null:

        <ul type="square">
        <li>Object type.  Without template type, any type matches.
        <li>Name.  Without template name, any name matches.
        <li>Version.  Without template version, any version matches.
        <li>Min version.  Without template min version, any min version matches.
        <li>Provider ID.  Without template provider ID, any provider matches.
        </ul>
    */
    public boolean matches(ServiceTypeInfo template)
    {
        // A null template matches everything.
        boolean matches = true;

        if (template != null)
        {
            // The template type must be a supertype of this type, so a template of Object matches
            // any non-null type, but a null own type never matches a typed template.
            if (   template.type != null
                && (this.type == null || !template.type.isAssignableFrom(this.type)))
            {
                matches = false;
            }
            else if (   (template.name.length() != 0 && !template.name.equals(this.name))
                     || !Version.matches(
                            template.minVersion,
                            template.version,
                            this.minVersion,
                            this.version)
                     || (template.providerID != null && (template.providerID != this.providerID)))
            {
                matches = false;
            }
        }

        return matches;
    }


    /**
     * Caching is sound only because every field that feeds the hash is final.
     */
    private boolean hashed;
    private int cachedHashCode;

    public int hashCode()
    {
        if (!hashed)
        {
            // Multipliers 7, 13, 23 and 29 weight the fields differently, so swapping version and
            // minVersion usually changes the hash.
            int hash = type == null ? 0 : type.hashCode();
            hash += name.hashCode() * 7;
            hash += version == null ? 0 : version.hashCode() * 13;
            hash += minVersion == null ? 0 : minVersion.hashCode() * 23;
            hash += providerID == null ? 0 : providerID.hashCode() * 29;

            cachedHashCode = hash;
            hashed = true;
        }

        return cachedHashCode;
    }

    public boolean equals(Object obj)
    {
        boolean same;
        if (obj == this)
            same = true;
        else if (obj == null || obj.getClass() != this.getClass())
            same = false;
        else
        {
            final ServiceTypeInfo other = (ServiceTypeInfo)obj;
            // Type and providerID use identity, matching the identity test in matches().
            same = this.type == other.type
                && this.name.equals(other.name)
                && (this.version == null ? other.version == null : this.version.equals(other.version))
                && (this.minVersion == null ? other.minVersion == null : this.minVersion.equals(other.minVersion))
                && (this.providerID == other.providerID);
        }
        return same;
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append('(');
        addDetails(sb);
        return sb.append(')').toString();
    }

    /**
        Utility for subclasses' toString implementations.  It just puts
        the toString for the superclass details and separators into
        another StringBuilder.
    */
    protected void addDetails(StringBuilder sb)
    {
        if (type != null)
        {
            sb.append("type=");
            sb.append(type.getName());
            sb.append(';');
        }
        if (name != null && name.length() != 0)
        {
            sb.append("name=");
            sb.append(name);
            sb.append(';');
        }
        if (version != null)
        {
            sb.append("version=");
            sb.append(version);
            sb.append(';');
        }
        if (minVersion != null)
        {
            sb.append("minVersion=");
            sb.append(minVersion);
            sb.append(';');
        }
        if (providerID != null)
        {
            sb.append("providerID=");
            sb.append(providerID);
            sb.append(';');
        }
    }
}

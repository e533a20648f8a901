package com.pv.service;

/**
    A simple value object for holding simple version numbers such
    as 3.2 or 4.0.0 or 4.1.3.7.
*/
public final class Version
    implements Comparable<Version>
{
    public final int major, minor, revision, build;

    /**
        Determine if a version is within a test or compatibility range.
    */
    public static boolean matches(
        Version minTestedVersion,
        Version maxTestedVersion,
        Version minCompatibleVersion,
        Version actualVersion)
    {
        // If the max tested version is older than the minimum compatible
        // version, the two versions are not compatible.
        boolean incompatible =
            maxTestedVersion != null && minCompatibleVersion != null
            && minCompatibleVersion.compareTo(maxTestedVersion) > 0;

        // If the minimum tested version is newer than the actual version,
        // or the actual version is unknown, it's a no match.
        boolean matchedMinTested =
            minTestedVersion == null ||
            (actualVersion != null && actualVersion.compareTo(minTestedVersion) >= 0);

        return !incompatible && matchedMinTested;
    }

    public Version(int major, int minor, int revision, int build)
    {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.build = build;
    }

    /**
        Construct a Version from components separated by periods.
        Only <b>major</b> is required.  If <b>minor</b> is omitted,
        it is set to 0.  If <b>revision</b> is omitted, it is set to
        0.  If <b>build</b> is omitted, it is set to 0.

        @throws NumberFormatException If a component is not a number,
            or any specified component is negative.
        @throws IllegalArgumentException If more than four components
            are given.
    */
    public Version(String version)
    {
        int idx1 = version.indexOf('.', 0);
        int idx2;

        int major, minor, revision, build;

        // A leading '.' gives idx1 == 0 and falls to this branch, so ".5" fails in parseInt on the
        // whole string.
        if (idx1 <= 0)
        {
            major = Integer.parseInt(version);
            minor = 0;
            revision = 0;
            build = 0;
        }
        else
        {
            major = Integer.parseInt(version.substring(0, idx1));
            idx1++;

            idx2 = version.indexOf('.', idx1);
            if (idx2 <= 0)
            {
                minor = Integer.parseInt(version.substring(idx1));
                revision = 0;
                build = 0;
            }
            else
            {
                minor = Integer.parseInt(version.substring(idx1, idx2));
                idx2++;

                idx1 = version.indexOf('.', idx2);
                if (idx1 <= 0)
                {
                    revision = Integer.parseInt(version.substring(idx2));
                    build = 0;
                }
                else
                {
                    revision = Integer.parseInt(version.substring(idx2, idx1));
                    idx1++;

                    // A fifth component such as "1.2.3.4.5" is rejected.
                    idx2 = version.indexOf('.', idx1);
                    if (idx2 >= 0)
                        throw new IllegalArgumentException();

                    build = Integer.parseInt(version.substring(idx1));
                }
            }
        }

        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.build = build;

        // Checked after assignment, so Integer.parseInt accepting "-1" is caught here, e.g. "1.-2"
        // throws.
        if (major < 0 || minor < 0 || revision < 0 || build < 0)
            throw new NumberFormatException("negative values not allowed");
    }


    public final String toString()
    {
        return major + "." + minor + "." + revision + "." + build;
    }

    public final int hashCode()
    {
        return (major * 7) + (minor * 13) + (revision * 23) + (build * 43);
    }

    public final boolean equals(Object x)
    {
        boolean equal;

        if (x == this)
            equal = true;
        else if (!(x instanceof Version))
            equal = false;
        else
        {
            Version v = (Version)x;
            equal = v.major == major
                && v.minor == minor
                && v.revision == revision
                && v.build == build;
        }

        return equal;
    }

    public final int compareTo(Version v)
    {
        int comparison;

        // Subtraction stays exact because constructors from strings reject negatives, so each
        // difference fits in an int.
        comparison = this.major - v.major;
        if (comparison == 0)
        {
            comparison = this.minor - v.minor;
            if (comparison == 0)
            {
                comparison = this.revision - v.revision;
                if (comparison == 0)
                    comparison = this.build - v.build;
            }
        }

        return comparison;
    }
}

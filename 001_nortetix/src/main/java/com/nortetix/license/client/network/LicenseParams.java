/*
 * Holds one fixed set of license request settings in final fields that code in the same package
 * reads directly, since they have no getters. Two instances count as equal, and hash alike, when
 * all eight fields match.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

public class LicenseParams
{
    final String extraInfo;
    final boolean keepConnectionOpen;
    final String fmEnvironment;
    /**
     * Stored as given, with no range check, so zero or negative values pass through unchanged.
     */
    final int maxDaysOffline;
    final boolean updateFromDatabaseOnEveryRequest;
    /**
     * Only the reference is stored, so changes made to the Registration object elsewhere show up
     * here and in equals and hashCode.
     */
    final Registration registration;
    final boolean requireNetworkOnActivation;
    final boolean readResponse;

    public LicenseParams(Registration registration,
                         String extraInfo,
                         boolean keepConnectionOpen,
                         String fmEnvironment,
                         int maxDaysOffline,
                         boolean updateFromDatabaseOnEveryRequest,
                         boolean requireNetworkOnActivation,
                         boolean readResponse)
    {
        this.registration = registration;
        this.extraInfo = extraInfo;
        this.keepConnectionOpen = keepConnectionOpen;
        this.fmEnvironment = fmEnvironment;
        this.maxDaysOffline = maxDaysOffline;
        this.updateFromDatabaseOnEveryRequest = updateFromDatabaseOnEveryRequest;
        this.requireNetworkOnActivation = requireNetworkOnActivation;
        this.readResponse = readResponse;
    }

    @Override
    public String toString()
    {
        return "LicenseParams{" + "extraInfo='" + extraInfo + '\'' + ", keepConnectionOpen=" + keepConnectionOpen
                + ", fmEnvironment='" + fmEnvironment + '\'' + ", maxDaysOffline=" + maxDaysOffline
                + ", updateFromDatabaseOnEveryRequest=" + updateFromDatabaseOnEveryRequest + ", registration="
                + registration + '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;

        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a plain LicenseParams.
        if(o == null || getClass() != o.getClass()) return false;

        LicenseParams params = (LicenseParams) o;

        if(keepConnectionOpen != params.keepConnectionOpen) return false;
        if(maxDaysOffline != params.maxDaysOffline) return false;
        if(updateFromDatabaseOnEveryRequest != params.updateFromDatabaseOnEveryRequest) return false;
        if(requireNetworkOnActivation != params.requireNetworkOnActivation) return false;
        if(readResponse != params.readResponse) return false;
        // Null-aware comparison: two null strings match, and a null never matches a non-null
        // value.
        if(extraInfo != null ? !extraInfo.equals(params.extraInfo) : params.extraInfo != null) return false;
        if(fmEnvironment != null ? !fmEnvironment.equals(params.fmEnvironment) : params.fmEnvironment != null) return false;
        return registration != null ? registration.equals(params.registration) : params.registration == null;
    }

    @Override
    public int hashCode()
    {
        // Folds the same eight fields that equals compares, so equal objects always get equal
        // hashes. For example, null strings and registration, all flags false and maxDaysOffline 7
        // give 0, 0, 0, 7, 217, 6727, 208537, 6464647. Larger values wrap around silently in int
        // arithmetic.
        int result = extraInfo != null ? extraInfo.hashCode() : 0;
        result = 31 * result + (keepConnectionOpen ? 1 : 0);
        result = 31 * result + (fmEnvironment != null ? fmEnvironment.hashCode() : 0);
        result = 31 * result + maxDaysOffline;
        result = 31 * result + (updateFromDatabaseOnEveryRequest ? 1 : 0);
        result = 31 * result + (registration != null ? registration.hashCode() : 0);
        result = 31 * result + (requireNetworkOnActivation ? 1 : 0);
        result = 31 * result + (readResponse ? 1 : 0);
        return result;
    }
}

// Stand-in for the checked exception of the mobile analytics collector library
// (package com.webtrends.mobile.analytics), which no registry serves.
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {
    public IllegalWebtrendsParameterValueException(String message) {
        super(message);
    }
}

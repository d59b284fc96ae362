package com.dravaza.ut.locale;

import java.util.EventObject;
import java.util.Locale;

/**
 * Event carrying the new locale after the locale has been changed.
 */
public class LocaleChangeEvent extends EventObject
{

    private Locale locale;
    
    /**
     * The locale is stored as given; null is not rejected.
     */
    public LocaleChangeEvent(Object source, Locale locale)
    {
        super(source);
        this.locale = locale;
    }
    
    public Locale getLocale()
    {
        return locale;
    }
}

package com.twofortyfouram.spackle;

/**
 * In order to allow for compile time replacement of values contained inside resources, this library
 * needs to have access to its own resources.
 */
public final class R
{
    private R()
    {
    }

    public static final class bool
    {
        public static final int com_twofortyfouram_log_is_debug = 2131034114;

        private bool()
        {
        }
    }

    public static final class string
    {

        public static final int com_twofortyfouram_log_tag = 2131820612;

        private string()
        {
        }
    }
}

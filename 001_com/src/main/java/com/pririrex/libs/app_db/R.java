package com.pririrex.libs.app_db;

@SuppressWarnings("UnusedDeclaration")
public final class R
{
    public final static class string
    {
        public static final int ad_d66f3be2__launcher_activity_provider__name = 2131230811;
    }
}

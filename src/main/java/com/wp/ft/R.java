package com.wp.ft;

public final class R
{
    private R() {}
}

package com.pelvevia.android.entity;

import android.webkit.WebChromeClient;

/**
 * The web page client of the in-app browsers; screens override onProgressChanged.
 */
public class MyWebChromeClient extends WebChromeClient
{
}

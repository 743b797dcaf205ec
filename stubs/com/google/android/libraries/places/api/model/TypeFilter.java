// Stand-in for the Places SDK (not served here): kinds of suggestions (the data holds addresses only).
package com.google.android.libraries.places.api.model;

public enum TypeFilter { ADDRESS }

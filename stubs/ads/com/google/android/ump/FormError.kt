// Stand-in for Google's User Messaging Platform (not served here): a consent form error.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)

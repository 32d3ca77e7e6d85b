package si.quanovio.antiguzba

/** Holds the platform's PhonePort once one is attached. */
object Phone {
    /**
     * Null until PhoneAndroid.attach sets it, so callers must handle null.
     */
    var port: PhonePort? = null
}

package si.quanovio.antiguzba

/** Sync this device's token with the server. */
suspend fun setToken() {
    // Unlike the offer calls, nothing here catches a failure from syncToken.
    Coord.syncToken(Api())
}

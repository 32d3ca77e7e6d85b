package si.quanovio.antiguzba

/** Error for a code that is no longer valid; message "401". */
class CodeLost : Exception("401")

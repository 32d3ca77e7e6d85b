package si.quanovio.antiguzba

/**
 * Speech recognition and speech output behind one interface.
 */
interface SpeechPort {
  // whether speech may be used at all
  fun allowed(): Boolean

  // listen and hand the recognized alternatives to onResult
  fun listen(onResult: (List<String>) -> Unit)

  // speak the text, then call done
  fun sayThen(text: String, done: () -> Unit)

  fun stop()
}

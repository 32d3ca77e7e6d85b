package si.quanovio.antiguzba

/** A voice that can be chosen, with its quality and whether it is local. */
data class VoiceOption(val id: String, val quality: Int, val local: Boolean)

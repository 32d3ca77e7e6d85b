package si.quanovio.antiguzba

/** Named fn entry. */
object StripesOnBand : (State) -> String by ::band

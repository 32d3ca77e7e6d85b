package si.quanovio.antiguzba

/** Named fn entry for [band]. */
object StripesJsonBand : (State) -> String by ::band

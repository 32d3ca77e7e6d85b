package si.quanovio.antiguzba

/** @whatItDoes Named fn entry for [band]. */
public object StripesJsonBand : (State) -> String by ::band

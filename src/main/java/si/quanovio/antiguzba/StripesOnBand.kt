package si.quanovio.antiguzba

/** @whatItDoes Named fn entry. */
public object StripesOnBand : (State) -> String by ::band

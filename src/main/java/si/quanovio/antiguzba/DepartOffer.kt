package si.quanovio.antiguzba

/** Report departure on an offer at [minute]; failures are ignored. */
suspend fun departOffer(api: Api, code: String, offer: Coord.Offer, minute: Int) =
    runCatching { api.depart(code, offer.id, minute) }.let { }

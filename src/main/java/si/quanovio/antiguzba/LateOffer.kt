package si.quanovio.antiguzba

/** Report running late on an offer: a "late" answer carrying the new [minute]; failures are ignored. */
suspend fun lateOffer(api: Api, code: String, offer: Coord.Offer, minute: Int) =
    runCatching { api.answer(code, offer.id, "late", minute) }.let { }

package si.quanovio.antiguzba

/** Answer a received offer with [ans]; failures are ignored. */
suspend fun answerOffer(api: Api, code: String, offer: Coord.Offer, ans: String) =
    runCatching { api.answer(code, offer.id, ans) }.let { }

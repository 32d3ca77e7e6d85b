package si.quanovio.antiguzba

// A profile applied between two distances along the route.
internal class Seg(val pr: Profile, val d0: Double, val d1: Double)

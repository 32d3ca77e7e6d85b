package si.quanovio.antiguzba

// Zbirna polja voženj
data class Summary(
    val trips: Int, val km: Double, val kmMotorway: Double,
    val followedMonth: Int?, val ruleTrips: Int, val rulePoints: Int
)

/*
 * Five states, FREE through RED plus NODATA.
 */
package si.quanovio.antiguzba

enum class Level { FREE, GREEN, YELLOW, RED, NODATA }

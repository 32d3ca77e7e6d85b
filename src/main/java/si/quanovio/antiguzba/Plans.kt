package si.quanovio.antiguzba

/**
 * Plans keyed by place id ([toPlace]) and the plan currently shown ([shown]).
 */
class Plans(val toPlace: Map<Long, Plan>, val shown: Plan?)

package de.zenlavia.cabo.core

// Die Aktionen eines Zuges.
enum class ActionId { KEEP, DISCARD, POWER, MEMO, SKIP, CABO }

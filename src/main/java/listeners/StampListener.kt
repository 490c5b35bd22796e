package listeners

/** Told when a StampComponent's stamp animation has finished. */
interface StampListener {
    fun onStampFinished()
}

package gardaria.quanetro

class MeterResumedNoOp {
    /**
     * Calling this has no effect; the meter resuming needs no action.
     */
    suspend operator fun invoke() {
        // nothing to do when the meter resumes
    }
}

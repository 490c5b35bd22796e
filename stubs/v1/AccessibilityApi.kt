// Stand-in for the touch terminal's system service library (package v1): its accessibility interface.
package v1

interface AccessibilityApi {
    fun applyConfig(config: AccessibilityConfig)
    fun getConfigs(mode: Int): IntArray
    fun getDescription(id: Long): String
    fun getModes(): IntArray
    fun setContrast(mode: Int, contrastMode: Int)
    fun setDescription(id: Long, description: String)
    fun setEnabled(enabled: Boolean)
    fun setMode(mode: Int)
}

/** The service's own accessibility: modes 1 (high contrast, themes 1-4) and 2 (speech, theme 1). */
internal class ServiceAccessibilityApi(private val service: AccessibilityService) : AccessibilityApi {
    private val descriptions = HashMap<Long, String>()
    var mode = -1
        private set
    var contrast = -1 to -1
        private set

    override fun applyConfig(config: AccessibilityConfig) = service.applyConfig(config)
    override fun getConfigs(mode: Int): IntArray = when (mode) {
        1 -> intArrayOf(1, 2, 3, 4)
        2 -> intArrayOf(1)
        else -> intArrayOf()
    }
    override fun getDescription(id: Long): String = synchronized(descriptions) { descriptions[id] ?: id.toString() }
    override fun getModes(): IntArray = intArrayOf(1, 2)
    override fun setContrast(mode: Int, contrastMode: Int) {
        contrast = mode to contrastMode
    }
    override fun setDescription(id: Long, description: String) {
        synchronized(descriptions) { descriptions[id] = description }
    }
    override fun setEnabled(enabled: Boolean) = service.setEnabled(enabled)
    override fun setMode(mode: Int) {
        this.mode = mode
    }
}

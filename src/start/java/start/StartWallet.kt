// The program's start here: Robolectric stands in for the device. It launches LauncherActivity and
// shows what opened. With -Djob=Class.method it then runs that job (a function in this package
// taking the opened screen), e.g. -Djob=BitcoinJobs.refresh.
package start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartWallet {
    @Test
    fun start() {
        Host.prepare()
        val screen = Host.launch().get()
        println("Opened ${screen.javaClass.name} with page ${Host.pageUrl(screen)}")
        // Without -Djob, the run only opens the launcher and prints what opened.
        val job = System.getProperty("job").orEmpty()
        if (job.isBlank()) return
        // Splits at the first dot only. A job with no dot throws on the destructuring.
        val (type, method) = job.split('.', limit = 2)
        val jobs = Class.forName("start.$type")
        // INSTANCE is the Kotlin object's singleton. The job must take exactly one Activity.
        jobs.getMethod(method, android.app.Activity::class.java).invoke(jobs.getField("INSTANCE").get(null), screen)
    }
}

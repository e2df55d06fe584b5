package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConnectionConfig
import ai.grazie.code.agents.ideformer.daemon.distributed.DistributedCounter
import ai.grazie.code.exec.model.DeviceOS
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.VisibleForTesting

/**
 * Manages a shared IDE Former daemon process.
 * [IdeFormerDaemonManager.startServiceIfNotRunning] returns a [IdeFormerClientConnectionConfig] that is
 * * either connected to an existing instance already running on the machine,
 * * or points to a newly started one.
 * The number of registered instances is kept in distributed state; [stopServiceIfNoInstances]
 * unregisters an instance and shuts the daemon down once no instances remain.
 */
class IdeFormerDaemonManager(private val config: IdeFormerDaemonConfig) {
  companion object {
    /** Prefix for distributed filesystem labels */
    private const val IDE_FORMER_DAEMON_FILE_TAG = "ideformer-daemon-counter"

    /** A line indicating daemon was initialized */
    private const val IDE_FORMER_RUNNING_INDICATOR = "(Press CTRL+C to quit)"

    /** A line indicating PID of daemon child process */
    private const val IDE_FORMER_SERVER_PID_MESSAGE_PATTERN = """Started server process \[(\d+)]"""

    /** Max wait time for daemons to finish their work */
    private const val IDE_FORMER_GRACEFUL_SHUTDOWN_MILLIS = 2 * 60 * 1000L

    /** Max wait time for daemons to shut down */
    private const val IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS = 5000L
    private const val IDE_FORMER_SHUTDOWN_POLLING_ATTEMPTS = 4
    private const val IDE_FORMER_SHUTDOWN_POLLING_INTERVAL_MILLIS = 200L
  }

  private val logger = Logger.getLogger(this::class.java.name)

  /**
   * SupervisorJob keeps one failed child from cancelling the whole scope.
   */
  private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

  // Keys to state files:
  private val daemonBaseLabelName = "$IDE_FORMER_DAEMON_FILE_TAG-${config.version}"

  /** Amount of curently running [IdeFormerDaemonManager] instances with same [config] */
  private val daemonProcessCounter = DistributedCounter("$daemonBaseLabelName-counter", config.stateDir)

  /** PID of the daemon main process */
  private val daemonProcessPid = DistributedCounter("$daemonBaseLabelName-pid", config.stateDir)

  /** PID of the daemon server child process */
  private val daemonServerProcessPid = DistributedCounter("$daemonBaseLabelName-server-pid", config.stateDir)

  /** Port on which server is running */
  private val daemonServerPort = DistributedCounter("$daemonBaseLabelName-port", config.stateDir)

  /** Http client for health checks */
  private val httpClient = HttpClient(CIO)

  /** Background job for health checking running daemon */
  private var healthCheckJob: Job? = null

  /** Shutdown hooks registered by this manager that have not been unregistered explicitly */
  private val shutdownHooks = ConcurrentLinkedQueue<Thread>()

  /** A path to IDE Former binary resolved from the [config] */
  private val ideFormerExecutable: Path by lazy { resolveIdeFormerExecutable(config, this::class.java.classLoader) }

  /** A command to run IDE Former, ie path to a binary. */
  private val ideFormerRunCommand: List<String> by lazy {
    listOf(ideFormerExecutable.toAbsolutePath().toString())
  }

  /** A command to stop the IDE Former daemon processes by their stored PIDs */
  @VisibleForTesting
  internal suspend fun ideFormerStopCommand(forced: Boolean): List<String> {
    // The main process and its server child are both passed to a single stop command.
    val pids = listOf(daemonProcessPid.get(), daemonServerProcessPid.get()).map { it.toString() }

    return when (IdeFormerDaemonConfig.os) {
      DeviceOS.MAC_OS, DeviceOS.LINUX, DeviceOS.UNIX ->
        buildList {
          // Without a signal option, kill sends SIGTERM.
          add("kill")
          if (forced) {
            add("-SIGKILL")
          }
          addAll(pids)
        }
      DeviceOS.WINDOWS ->
        buildList {
          add("taskkill")
          pids.forEach {
            add("/pid")
            add(it)
          }
          if (forced) {
            // /f makes taskkill terminate forcibly.
            add("/f")
          }
        }
      DeviceOS.UNKNOWN -> unknownOs()
    }
  }

  private fun findFreePort(): Int {
    // Port 0 makes the OS pick a free ephemeral port; the socket is closed before the daemon binds
    // it.
    return ServerSocket(0).use { it.localPort }
  }

  /**
   * Checks if the daemon service is running, but does not start it if it is down.
   */
  @VisibleForTesting
  internal suspend fun isServiceRunning(): Boolean {
    val serverPort =
      daemonServerPort.getOrNull() ?: return false

    // Any failure, such as a refused connection, counts as not running.
    return runCatching {
      val healthCheckResponse = httpClient.get("http://127.0.0.1:$serverPort/health")
      healthCheckResponse.status == HttpStatusCode.OK
    }.getOrDefault(false)
  }

  /**
   * Starts a background job that periodically checks if the daemon is running.
   * If the daemon is not running, it will be restarted.
   */
  private fun startHealthCheckJob() {
    // A non-positive interval disables health checking.
    if (config.healthCheckIntervalMillis <= 0) return
    // Repeated calls in one process keep a single health check loop.
    if (healthCheckJob?.isActive == true) return

    healthCheckJob = coroutineScope.launch {
      while (isActive) {
        delay(config.healthCheckIntervalMillis)
        if (!isServiceRunning()) {
          logger.warning { "ideformer daemon is not running, restarting..." }
          // The port is read before stopService, which resets it to 0, so the daemon restarts on
          // the same port clients already use.
          val port = daemonServerPort.get().toInt()
          stopService()
          startService(port)
        }
      }
    }
  }

  private suspend fun startService(port: Int) {
    val pb = ProcessBuilder(this.ideFormerRunCommand)
    pb.environment()["IDEFORMER_PORT"] = port.toString()
    val ideFormerProcess = pb.start()
    coroutineScope.launch(Dispatchers.IO) {
      ideFormerProcess.inputStream.bufferedReader().forEachLine { logger.log(Level.INFO, it) }
    }
    val errorReader = ideFormerProcess.errorStream.bufferedReader()
    daemonProcessPid.set(ideFormerProcess.pid())
    var serverPid: Long? = null
    // Blocks until the daemon prints the running indicator or closes stderr; the last PID line
    // seen before either wins.
    for (line in errorReader.lines()) {
      logger.log(Level.INFO, line)
      val servicePid = Regex(IDE_FORMER_SERVER_PID_MESSAGE_PATTERN).find(line)
      if (servicePid != null) {
        serverPid = servicePid.groupValues[1].toLong()
      }

      if (line.contains(IDE_FORMER_RUNNING_INDICATOR)) {
        break
      }
    }
    coroutineScope.launch(Dispatchers.IO) {
      errorReader.forEachLine { logger.log(Level.INFO, it) }
    }

    // Reaching this means stderr ended or the indicator came without a PID line; the main PID is
    // already stored at this point.
    if (serverPid == null) {
      throw IllegalStateException("ideformer daemon started, but could not find child server process PID")
    }

    daemonServerProcessPid.set(serverPid)
    daemonServerPort.set(port.toLong())
    return
  }

  suspend fun startServiceIfNotRunning(): IdeFormerClientConnectionConfig {
    val serviceRunning = isServiceRunning()
    if (!serviceRunning) {
      logger.log(Level.INFO, "starting new IdeFormer, please wait...")
      val port = findFreePort()
      startService(port)
    } else {
      val pid = daemonProcessPid.get()
      logger.log(Level.INFO, "IdeFormer already exists (pid = $pid)")
    }

    // Incremented whether the daemon was started or reused, so every successful call registers
    // exactly one instance.
    val totalRunningInstances = daemonProcessCounter.incrementAndGet()
    logger.log(Level.INFO, "total running instances: $totalRunningInstances")

    // A hook is added on every call, each unregistering one instance when the JVM exits unless
    // that instance was already unregistered explicitly.
    val shutdownHook = Thread {
        logger.log(Level.INFO, "Un-registering ideformer daemon...")
        runBlocking {
          stopServiceIfNoInstances(gracefully = false)
        }
      }
    shutdownHooks.add(shutdownHook)
    Runtime.getRuntime().addShutdownHook(shutdownHook)

    startHealthCheckJob()

    // The port comes from shared state, so a reused daemon is reached on the port its starter
    // stored.
    return IdeFormerClientConnectionConfig(
      protocol = URLProtocol.HTTP,
      host = "127.0.0.1",
      port = daemonServerPort.get().toInt(),
    )
  }

  private suspend fun stopService() {
    logger.info { "Shutting down ideformer daemon" }

    // waitFor only says whether the kill command exited within 5000 ms; its exit code is not
    // checked.
    val gracefulKillConfirmed = ProcessBuilder(ideFormerStopCommand(forced = false)).start()
      .waitFor(IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    val killConfirmed = if (gracefulKillConfirmed) {
      // some polling on server availability to make sure daemon is shut down really
      (1..IDE_FORMER_SHUTDOWN_POLLING_ATTEMPTS).any {
        delay(IDE_FORMER_SHUTDOWN_POLLING_INTERVAL_MILLIS)
        !isServiceRunning()
      }
    } else {
      false
    }

    if (!killConfirmed) {
      logger.warning { "ideformer daemon did not exit gracefully, killing..." }
      val sigkillConfirmed = ProcessBuilder(ideFormerStopCommand(forced = true)).start()
        .waitFor(IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
      if (!sigkillConfirmed) {
        throw IllegalStateException("ideformer daemon did not exit gracefully and could not be killed")
      }
    }

    // Cleared only after the kill is confirmed; a failed kill throws above and leaves the stored
    // values.
    daemonProcessPid.set(0L)
    daemonServerProcessPid.set(0L)
    daemonServerPort.set(0L)
  }

  suspend fun stopServiceIfNoInstances(gracefully: Boolean = false) {
    if (Thread.currentThread() !in shutdownHooks) {
      shutdownHooks.poll()?.let { runCatching { Runtime.getRuntime().removeShutdownHook(it) } }
    }
    val activeInstances = daemonProcessCounter.decrementAndGet()

    logger.log(Level.INFO, "Active ideformer instances: $activeInstances")

    // Cancelled even when other instances remain, so this process stops restarting the daemon
    // after unregistering.
    healthCheckJob?.cancel()
    if (activeInstances > 0) {
      return
    }

    if (gracefully) {
      // Waits 2 minutes so other instances can register before the counter is checked again.
      delay(IDE_FORMER_GRACEFUL_SHUTDOWN_MILLIS)
    }

    // other instances may have registered in the meantime
    if (daemonProcessCounter.get() > 0) {
      return
    }

    stopService()
  }
}

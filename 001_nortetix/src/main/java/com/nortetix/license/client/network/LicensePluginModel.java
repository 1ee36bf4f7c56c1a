package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.TimeoutTask;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.Nullable;

/**
 * A model class that deals with the actual licensing issues such as contacting the license server,
 * offline verification and the keepalive heartbeat.
 * <p/>
 * This model can be accessed like a normal object, though the user does have to be careful about which methods  are called from which threads.
 */
public class LicensePluginModel
{
	private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());

	/**
	 * Keyed by the order ID's int value. A null value marks the order for offline checks without a
	 * replacement max release date. The map is static, so it is shared by all models.
	 */
	private static final Map<Integer, Long> offlineOrderIds = new HashMap<Integer, Long>();

	/**
	 * The session "key" for the license check.
	 */
	private String sessionId;

	/**
	 * Time between client/server heartbeat in millisecs
	 */
	private volatile int heartbeat = 0;

	private final Lock heartbeatSharedLock = new ReentrantLock(false);
	private final Condition licenseServerResponseCondition = heartbeatSharedLock.newCondition();

	private OnlineModel onlineModel;


	/**
	 * Product code (the registration's store number)
	 */
	private Short productCode;

	private final PropertiesHolder props;

	/**
	 * Static shared license instance. Used to prevent needless duplicate requests to the server.
	 */
	private static LicensePluginModel sharedModel = null;

	private final LicenseParams params;
	private volatile KeepAliveThread _keepAliveThread;

	/**
	 * Get a shared LicensePluginModel object. This allows a system with multiple apps to share a single thread / check.
	 * Basically, this means we want to prevent each of, say, 10 apps to launch a separate license check.
	 *
	 * If instances have the same params as last time, this will throw back the same model as last time.
	 * However, if some param (such as license key) changes, this will return a new instance.
	 *
	 * @param params The params that define your license; see LicenseParams for details.
	 * @param props  A properties holder.
	 * @return A shared instance of LicensePluginModel.
	 */
	public static LicensePluginModel getLicensePluginModel(final LicenseParams params, PropertiesHolder props)
	{
		synchronized(LicensePluginModel.class)
		{
			// Different params replace the shared model, and the old one gets up to 6000 ms to
			// stop its thread and disconnect.
			if(sharedModel != null && !sharedModel.params.equals(params))
			{
				sharedModel.close(6000);
				sharedModel = null;
			}
			else
			{
				if(sharedModel != null)
				{
					try
					{
						// A shared model whose registration no longer passes is dropped and
						// rebuilt below without being closed.
						sharedModel.params.registration.checkLicense();
					}
					catch(InvalidLicenseException e)
					{
						sharedModel = null;
					}
				}

				if(sharedModel != null)
				{
					log.finer("Using existing LicensePluginModel because params match");
				}
			}

			if(sharedModel == null)
			{
				sharedModel = new LicensePluginModel(params, props);
			}

			return sharedModel;
		}
	}

	public static LicensePluginModel getLicensePluginModel(final LicenseParams params, final String packageName) throws BackingStoreException
	{
		// Settings are kept in a user Preferences node named after the package.
		return getLicensePluginModel(params, new PropertiesHolder(Preferences.userRoot().node(packageName)));
	}

	private LicensePluginModel(final LicenseParams params, PropertiesHolder props)
	{
		this.props = props;
		this.params = params;

		log.info("Creating new OnlineModel for LicensePluginModel " + System.identityHashCode(this));
		this.onlineModel = new OnlineModel(params);

		try
		{
			// If the store number can't be read, productCode stays null, and the keepalive thread
			// name and logs show "null".
			this.productCode = params.registration.getStoreNumber();
		}
		catch(RuntimeException e)
		{
			log.log(Level.WARNING, "Couldn't get productId from params: " + params, e);
		}
	}

	/**
	 * Check the license.
	 * <p/>
	 * This authenticates the user's registration and returns a
	 * session ID, which must then be sent along with any future messages to the
	 * server. Orders marked for offline verification are checked without contacting the server;
	 * if the server cannot be reached, an offline check is done instead.
	 *
	 * @return The sessionId, or "demo" if we are in demo mode.
	 * @throws InvalidLicenseException if the current license is invalid.
	 */
	public String checkLicense() throws InvalidLicenseException
	{
		log.info("Checking license key: " + params.registration.getLicenseKey() + " / registered to: " + params.registration.getCompanyName());

		if(params.registration.isDemo())
		{
			return "demo";
		}

		License unverifiedLicense = params.registration.getLicense(false);
		Number orderId = unverifiedLicense.getOrderID();
		// containsKey is used rather than a null check on get, because an order registered without
		// a replacement date maps to null and must still be verified offline.
		if(offlineOrderIds.containsKey(orderId.intValue()))
		{
			log.log(Level.INFO, orderId + " is set to use offline verification");
			// The offline path makes a fresh random session on every call and never starts the
			// keepalive thread.
			sessionId = UUID.randomUUID().toString();
			Long replacementMaxReleaseDate = offlineOrderIds.get(orderId.intValue());
			if(replacementMaxReleaseDate != null)
			{
				// Copies every field of the license except the max release date, which takes the
				// replacement value.
				License replacementLicense = new License(unverifiedLicense.getOrderID(), unverifiedLicense.getProductCode(),
				                                        unverifiedLicense.getVersion(), unverifiedLicense.getVariant(),
				                                        unverifiedLicense.getOrderDate(), unverifiedLicense.getExpirationDate(),
				                                        replacementMaxReleaseDate, unverifiedLicense.getEncryptedKey(),
				                                        unverifiedLicense.getRegisteredTo());
				params.registration.setCachedLicense(replacementLicense);
			}

			// Runs after the cache is replaced, so the check sees the replacement date.
			params.registration.checkLicense();
		}
		else
		{
			log.fine("Online license verification for orderId " + orderId);

			// sessionId is null only before the first check or after registrationDidChange.
			// Otherwise this method does not contact the server again.
			if(sessionId == null)
			{
				try
				{
					checkLicenseOnServer();
				}
				catch(InvalidLicenseException e)
				{
					throw e;
				}
				catch(Exception e)
				{
					log.log(Level.WARNING, "Online server access failed; will do an offline check instead: " + e, e);
					try
					{
						sessionId = checkOffline();
					}
					catch(InvalidLicenseException retryException)
					{
						// An offline failure reached only because the server was unreachable is
						// marked as retryable.
						retryException.setPossibleToRetry(true);
						throw retryException;
					}
				}
			}

			// This begins a thread that sends a ping to the server after
			// some defined interval.
			if(params.keepConnectionOpen)
			{
				getLicenseThread();
			}

			// Use the license key returned by the server, if any.
			if(!StringUtils.isEmpty(onlineModel.getLicenseKey()))
			{
				// A key returned by the server overrides the registration's own before the final
				// check.
				params.registration.setLicenseKey(onlineModel.getLicenseKey());
			}

			params.registration.checkLicense();
		}
		return sessionId;
	}

	/** This method tries to access a remote server to verify the license. If successful, it caches the license key for
	 * use during subsequent offline checks (see OfflineModel.checkRegistration())
	 * @throws IOException
	 * @throws InvalidLicenseException If the information read from the server says the license is invalid.
	 * @throws InterruptedException    If the connection process is interrupted.
	 */
	private void checkLicenseOnServer() throws IOException, InvalidLicenseException, InterruptedException
	{
		// Passes the previous sessionId, which is null on the first contact.
		sessionId = onlineModel.contactServer(sessionId);
		heartbeat = onlineModel.getHeartbeat();

		// Cache the new license for future offline checks
		OfflineModel offlineModel = new OfflineModel(params, props);
		try
		{
			offlineModel.cacheLicense(onlineModel.getLicenseKey());
		}
		catch(BackingStoreException e)
		{
			log.log(Level.SEVERE, "Could not cache license key to disk", e);
		}
		try
		{
			// The offline check still runs after a successful server contact, so the just-cached
			// license is validated too. On failure the server session is closed before rethrowing,
			// so it is not left open.
			offlineModel.checkRegistration(params.requireNetworkOnActivation);
		}
		catch(InvalidLicenseException e)
		{
			// Disconnect from the server before throwing the exception back.
			onlineModel.sendServerDisconnect(sessionId);
			throw e;
		}
	}


	/**
	 * Get the last server response.
	 *
	 * @return The last response as a string.
	 */
	public String getLastResponse()
	{
		return onlineModel.getLastResponse();
	}

	/**
	 * Checks the license registration in an offline fashion.
	 *
	 * @return A new sessionId.
	 * @throws InvalidLicenseException if the current license is invalid.
	 */
	private String checkOffline() throws InvalidLicenseException
	{
		OfflineModel offlineModel = new OfflineModel(params, props);
		offlineModel.checkRegistration(params.requireNetworkOnActivation);
		String sessionId = UUID.randomUUID().toString();

		// Setting the heartbeat to a default for the case where we are working "offline".
		heartbeat = 60000;
		return sessionId;
	}

	/**
	 * Shutdown this model. Stop the license check thread and disconnect from the server.
	 *
	 * @param closeWaitTime The number of milliseconds to wait
	 * for the close. Set to zero to close on a separate thread without waiting. If non-zero, we will wait for the close
	 * up to this time.
	 */
	public void close(final int closeWaitTime)
	{
		try(DebugTimer dt = new DebugTimer("Closing connection to license server", false))
		{
			// The keepalive thread is stopped before any direct disconnect, so the two do not
			// contact the server at the same time.
			final Runnable runnable = () ->
			{
				dt.markTime("Check keepalive thread");

				boolean isKeepAliveRunning = shutdownLicenseThread(closeWaitTime);

				// Only send a disconnect directly when no keepalive thread was running.
				if(!isKeepAliveRunning)
				{
					dt.markTime("sendServerDisconnect");
					sendServerDisconnect(sessionId);
				}
			};

			log.info("Closing LicensePluginModel with timeout " + closeWaitTime);
			// Zero means fire and forget. Any other value blocks the caller for up to that many
			// milliseconds.
			if(closeWaitTime == 0)
			{
				// Close on another thread without waiting.
				new Thread(runnable, "Close license server connection").start();
			}
			else
			{
				try
				{
					dt.markTime("Wait for runnable thread");
					new TimeoutTask().doWithTimeout(runnable, closeWaitTime, "Close license server connection");
					// throws TimeoutException.
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
					log.log(Level.INFO, "Thread was interrupted while waiting for license server disconnection");
				}
				catch(TimeoutException e)
				{
					log.log(Level.INFO, "Thread timed out while waiting for license server disconnection");
				}
			}

			// Runs even if the wait above timed out or was interrupted.
			if(onlineModel != null)
			{
				onlineModel.close(null);
			}
		}
	}

	private void sendServerDisconnect(String sessionId)
	{
		// No disconnect for a missing or "demo" sessionId.
		if(sessionId != null && !"demo".equals(sessionId))
		{
			onlineModel.sendServerDisconnect(sessionId);
		}
	}

	private void setHeartAttack(@Nullable final InvalidLicenseException heartAttack)
	{
		// Passing null clears any stored error. A successful heartbeat does this on every contact.
		if(heartAttack != null)
		{
			log.warning("Received invalid license exception: " + heartAttack);
		}
		params.registration.storeLicenseError(heartAttack);
	}

	public Registration getRegistration()
	{
		return params.registration;
	}

	/**
	 * This method forces the heartbeat thread to run and updates the current registration. No effect if
	 * the online model has no license key.
	 */
	public void forceUpdate() throws IOException
	{
		log.info("forceUpdate() called");

		if(!StringUtils.isEmpty(onlineModel.getLicenseKey()))
		{
			heartbeatSharedLock.lock();

			try
			{
				// Wakes the keepalive thread out of its timed wait so it contacts the server now.
				// await then releases the lock, which lets that thread (or a newly started one)
				// take it, and this call returns only after the thread signals in its finally
				// block.
				licenseServerResponseCondition.signalAll();
				getLicenseThread();
				// Wait until the heartbeat thread signals a license server response.
				licenseServerResponseCondition.await();
			}
			catch(InterruptedException e)
			{
				log.log(Level.SEVERE, "Interrupted while waiting for license thread to start; this shouldn't happen", e);
			}
			finally
			{
				heartbeatSharedLock.unlock();
			}
		}
	}

	private void getLicenseThread()
	{
		// Only one keepalive thread per model. The field is cleared only by shutdownLicenseThread,
		// so a thread that ended on its own is not replaced here.
		if(_keepAliveThread == null)
		{
			_keepAliveThread = new KeepAliveThread();
			_keepAliveThread.start();
		}
	}

	/**
	 * Interrupts the keepalive thread, if it is running, and waits for it to stop.
	 *
	 * @param closeWaitTime The max time to wait for the thread to stop.
	 * See {@link #close} for a discussion on thread closure.
	 * @return True if the keep alive thread was shut down, false if it wasn't running.
	 */
	private boolean shutdownLicenseThread(int closeWaitTime)
	{
		if(_keepAliveThread != null && _keepAliveThread.isAlive())
		{
			log.info("Interrupting keepAlive thread: " + _keepAliveThread.getName());
			_keepAliveThread.interrupt();

			try
			{
				if(closeWaitTime < 0)
				{
					// A wait of 0 makes join block with no limit, as Thread.join defines. From
					// close with 0 this happens on the background closing thread.
					closeWaitTime = 0;
				}
				_keepAliveThread.join(closeWaitTime);
			}
			catch(InterruptedException e)
			{
			}
			// Cleared even when join timed out and the thread is still alive.
			_keepAliveThread = null;
			return true;
		}
		return false;
	}

	/**
	 * The model should be told when the registration changes;
	 * that is, when the user enters a new license key, this method must be called to let
	 * the model know about the change. Otherwise, spurious errors may occur.
	 */
	public void registrationDidChange()
	{
		// When we change registrations, we have to assume a new on-line checking process.
		if(onlineModel != null)
		{
			onlineModel.close(sessionId);
		}

		log.info("Creating new OnlineModel because registration did change");
		onlineModel = new OnlineModel(params);
		// Forces the next checkLicense to contact the server for a new session.
		sessionId = null;
	}

	public class KeepAliveThread extends Thread
	{
		private KeepAliveThread()
		{
			// The name captures productCode and sessionId as they are at construction.
			super("LicensePlugin KeepaliveThread " + productCode + "/" + sessionId);
			// Daemon, so a running heartbeat never keeps the JVM from exiting.
			setDaemon(true);
		}

		@Override
		public void interrupt()
		{
			log.info("KeepAliveThread " + getName() + " was interrupted by " + Thread.currentThread().getName());
			super.interrupt();
		}

		public void run()
		{
			log.info("LicensePluginModel: Started heartbeat thread for product " + productCode + " / session " + sessionId);
			Thread thisThread = Thread.currentThread();

			// This is using a lock so that we don't have a situation where both this thread AND a forceUpdate call check
			// the registration at the exact same time.
			heartbeatSharedLock.lock();
			try
			{
				loop:
				while(true)
				{
					try
					{
						log.fine("Sending keepalive request");
						onlineModel.contactServer(sessionId);
						heartbeat = onlineModel.getHeartbeat();
						setHeartAttack(null);
					}
					catch(InterruptedException e)
					{
						log.log(Level.WARNING, "InterruptedException while running heartbeat", e);
						// Restores the interrupt flag so the following await throws at once and
						// the thread ends through the outer catch.
						thisThread.interrupt();
					}
					catch(IOException e)
					{
						log.log(Level.CONFIG, "IOException while running heartbeat, will try again in " + heartbeat + "ms", e);
					}
					catch(InvalidLicenseException e)
					{
						setHeartAttack(e);
						log.warning("Canceling heartbeat thread");
						break loop;
					}
					catch(Exception e)
					{
						log.log(Level.SEVERE, "Unexpected exception while sending heartbeat: " + e + ", cancelling heartbeat thread", e);
						break loop;
					}
					finally
					{
						// Floor of 30000 ms between contacts. If the server returns a heartbeat of
						// 10000 or 0, the thread still waits 30000. The signal wakes any
						// forceUpdate caller after each attempt, whether it succeeded or failed.
						heartbeat = Math.max(heartbeat, 30000);
						licenseServerResponseCondition.signalAll();
					}

					// Returns early when forceUpdate signals, so the loop contacts the server
					// again at once.
					licenseServerResponseCondition.await(heartbeat, TimeUnit.MILLISECONDS);
				}

				// Disconnect.
				try
				{
					onlineModel.sendServerDisconnect(sessionId);
				}
				catch(Exception e)
				{
					log.log(Level.WARNING, "Failed to send license server disconnect message", e);
				}
				finally
				{
					// Wakes a waiting forceUpdate even when the thread is ending.
					licenseServerResponseCondition.signalAll();
				}
			}
			catch(InterruptedException e)
			{
				log.log(Level.WARNING, "Heartbeat thread was interrupted; exiting");
			}
			finally
			{
				heartbeatSharedLock.unlock();
				log.info("LicensePluginModel: Finished heartbeat thread for product " + productCode + " / session " + sessionId);
			}
		}
	}

	/**
	 * Mark an order ID to perform offline verification.
	 * @param offlineOrderId The ID of the order to verify offline
	 */
	public static void addOfflineOrderId(Integer offlineOrderId)
	{
		addOfflineOrderId(offlineOrderId, null);
	}

	/**
	 * Mark an order ID to perform offline verification, and optionally provide a replacement max release date for this registration.
	 * If a replacement is given, the cached license is rebuilt with that max release date before it is checked.
	 *
	 * @param offlineOrderId The ID of the order to verify offline
	 * @param replacementMaxReleaseDate The replacement max release date, or null to keep the license's own.
	 */
	public static void addOfflineOrderId(Integer offlineOrderId, @Nullable Long replacementMaxReleaseDate)
	{
		// put overwrites, so registering an ID again keeps the newer value, and the one-argument
		// form resets a previously given date to null.
		offlineOrderIds.put(offlineOrderId, replacementMaxReleaseDate);
	}

	/**
	 * A repeated ID here is harmless: every entry maps to null.
	 */
	static
	{
		// Orders that use offline verification instead of the license server.
		addOfflineOrderId(36299);
		addOfflineOrderId(57798);
		addOfflineOrderId(59082);
		addOfflineOrderId(63837);
		addOfflineOrderId(63838);
		addOfflineOrderId(63839);
		addOfflineOrderId(63840);

		addOfflineOrderId(63841);
		addOfflineOrderId(53734);
		addOfflineOrderId(0);

		addOfflineOrderId(62527);
		addOfflineOrderId(61277);
		addOfflineOrderId(64887);
		addOfflineOrderId(40024);
		addOfflineOrderId(11086);
		addOfflineOrderId(14155);
		addOfflineOrderId(65782);
		addOfflineOrderId(37554);
		addOfflineOrderId(52218);

		addOfflineOrderId(63933);
		addOfflineOrderId(63934);
		addOfflineOrderId(67398);

		addOfflineOrderId(34459);
		addOfflineOrderId(63189);
		addOfflineOrderId(67720);
		addOfflineOrderId(44160);
		addOfflineOrderId(67534);
		addOfflineOrderId(69277);
		addOfflineOrderId(69753);
		addOfflineOrderId(67028);
		addOfflineOrderId(44711);
		addOfflineOrderId(58866);
		addOfflineOrderId(88304);
		addOfflineOrderId(62308);
		addOfflineOrderId(8988);
		addOfflineOrderId(54680);
		addOfflineOrderId(55067);
		addOfflineOrderId(70510);
		addOfflineOrderId(74861);
		addOfflineOrderId(76455);
		addOfflineOrderId(81505);
		addOfflineOrderId(78534);
		addOfflineOrderId(77030);
		addOfflineOrderId(77819);
		addOfflineOrderId(73810);
		addOfflineOrderId(80394);
		addOfflineOrderId(34835);
		addOfflineOrderId(81300);
		addOfflineOrderId(82645);
		addOfflineOrderId(83159);
		addOfflineOrderId(79272);
		addOfflineOrderId(83537);
		addOfflineOrderId(72594);
		addOfflineOrderId(85731);

		addOfflineOrderId(59767);
		addOfflineOrderId(85650);
		addOfflineOrderId(42751);
		addOfflineOrderId(86744);
		addOfflineOrderId(44160);
		addOfflineOrderId(90976);
		addOfflineOrderId(91561);
		addOfflineOrderId(90283);
		addOfflineOrderId(92961);
		addOfflineOrderId(90392);
		addOfflineOrderId(86019);

		addOfflineOrderId(64238);
		addOfflineOrderId(90253);
		addOfflineOrderId(93889);
		addOfflineOrderId(96865);
		addOfflineOrderId(95188);
		addOfflineOrderId(99189);
		addOfflineOrderId(99231);
		addOfflineOrderId(99468);
		addOfflineOrderId(100007);
		addOfflineOrderId(100009);

		addOfflineOrderId(106873);
		addOfflineOrderId(107378);
		addOfflineOrderId(107026);
		addOfflineOrderId(107635);
		addOfflineOrderId(109124);
		addOfflineOrderId(110328);
		addOfflineOrderId(111580);
		addOfflineOrderId(107551);
		addOfflineOrderId(111554);
		addOfflineOrderId(113036);

		addOfflineOrderId(107284);
		addOfflineOrderId(101060);
		addOfflineOrderId(106019);


		addOfflineOrderId(113365);
		addOfflineOrderId(114338);
		addOfflineOrderId(114591);
		addOfflineOrderId(111300);
		addOfflineOrderId(114947);

		addOfflineOrderId(114186);
		addOfflineOrderId(115622);
		addOfflineOrderId(112188);

		addOfflineOrderId(113804);
		addOfflineOrderId(117677);
		addOfflineOrderId(117968);
		addOfflineOrderId(107428);
		addOfflineOrderId(119296);
		addOfflineOrderId(119417);
		addOfflineOrderId(119418);
		addOfflineOrderId(116217);
		addOfflineOrderId(117161);

		addOfflineOrderId(100112);
		addOfflineOrderId(121254);
		addOfflineOrderId(106328);
		addOfflineOrderId(107653);
		addOfflineOrderId(122398);
		addOfflineOrderId(105151);
		addOfflineOrderId(107365);
		addOfflineOrderId(122947);
		addOfflineOrderId(122971);
		addOfflineOrderId(125356);

		addOfflineOrderId(124776);
		addOfflineOrderId(123931);
		addOfflineOrderId(124776);
		addOfflineOrderId(123931);
		addOfflineOrderId(127258);
		addOfflineOrderId(127416);
		addOfflineOrderId(123323);
		addOfflineOrderId(129462);
		addOfflineOrderId(104195);

		addOfflineOrderId(130279);
		addOfflineOrderId(132050);

		addOfflineOrderId(131629);
		addOfflineOrderId(133606);
		addOfflineOrderId(137222);
		addOfflineOrderId(133606);
		addOfflineOrderId(134995);
		addOfflineOrderId(135397);

		addOfflineOrderId(105572);
		addOfflineOrderId(137220);
		addOfflineOrderId(138922);
		addOfflineOrderId(140647);
		addOfflineOrderId(140226);
		addOfflineOrderId(121326);
		addOfflineOrderId(141405);
		addOfflineOrderId(142831);
		addOfflineOrderId(121545);
		addOfflineOrderId(144167);
		addOfflineOrderId(125745);
		addOfflineOrderId(137306);
		addOfflineOrderId(127334);
		addOfflineOrderId(145733);
		addOfflineOrderId(147318);
		addOfflineOrderId(147013);
		addOfflineOrderId(147318);
		addOfflineOrderId(105815);
		addOfflineOrderId(137644);
		addOfflineOrderId(149798);
		addOfflineOrderId(132824);
		addOfflineOrderId(138416);
	}
}

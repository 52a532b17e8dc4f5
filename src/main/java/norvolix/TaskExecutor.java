/*
 * Buffers commands in bounded per-id queues and hands them to a pool of 32 threads. executeCommand
 * adds a Command to the queue for its id under waitQLock, increments countTaskToExecute and
 * notifies on it. The single WorkerThread started in the static block waits on that counter,
 * drains every queue through getCommand, and submits each Command as a Task, which decrements the
 * counter when it finishes. stop sets stopFlag and wakes the worker, which does one last drain
 * before it exits.
 */
package norvolix;

import com.intel.dcm.core.PluginLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskExecutor {

    private static TaskExecutor instance = null;
    private static final int QWaitTime = 60;    // wait time (milliseconds) when adding a command to a full Q
    /**
     * Counts queued commands plus tasks still running. It is also the monitor the worker waits on,
     * and the one that executeCommand and stop notify.
     */
    private static AtomicInteger countTaskToExecute = new AtomicInteger(0);
    private static final ReentrantLock waitQLock = new ReentrantLock();
    private static ThreadPoolExecutor threadPool;
    /**
     * Maps a command id to its queue. Access is guarded by waitQLock, since HashMap itself is not
     * synchronized.
     */
    private static HashMap<Long, CommandQueue> commandQueue = new HashMap<Long, CommandQueue>();
    private static AtomicBoolean stopFlag = new AtomicBoolean(false);

    static {
        instance = new TaskExecutor();
        // Core and maximum size are both 32 and the work queue is unbounded, so the pool never
        // exceeds 32 threads and extra tasks wait in the queue. allowCoreThreadTimeOut lets idle
        // threads end after 4 seconds.
        threadPool = new ThreadPoolExecutor(32, 32, 4, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        threadPool.allowCoreThreadTimeOut(true);
        WorkerThread wt = new WorkerThread();
        wt.start();
    }

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    static class WorkerThread extends Thread {
        private void executecmd(ArrayList<Command> cmd) {
            for (Command taskCmd : cmd) {
                Task task = new Task(taskCmd, countTaskToExecute);
                threadPool.execute(task);
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("emcvnx-TaskManager-Thread");
            ArrayList<Command> cmd;
            // getCommand returns null when no queue held a command, for example when the counter
            // is nonzero only because tasks are still running. The loop then tries again.
            while (!stopFlag.get()) {
                cmd = getCommand();
                if (cmd == null) {
                    continue;
                }

                executecmd(cmd);
            }
            PluginLogger.debug("Handle not processed commands in emcvnx command Q");
            // After stop, this final drain submits whatever is still queued. getCommand no longer
            // blocks here because stopFlag is set.
            cmd = getCommand();
            if (cmd != null) {
                executecmd(cmd);
            }

            PluginLogger.warn("Exit emcvnx-TaskManager-Thread.");
        }
    }

    public class CommandQueue {
        private ConcurrentLinkedQueue<Command> cmdQueue = null;
        private final Lock lock = new ReentrantLock();
        private final Condition full = lock.newCondition();
        private final Condition empty = lock.newCondition();
        private int MAX = 16;

        CommandQueue() {
            this.cmdQueue = new ConcurrentLinkedQueue<Command>();
        }

        CommandQueue(int maxNumber) {
            this.cmdQueue = new ConcurrentLinkedQueue<Command>();
            MAX = maxNumber;
        }

        public int getSize() {
            lock.lock();
            try {
                return cmdQueue.size();
            } finally {
                lock.unlock();
            }
        }

        public void add(Command command, long timeout) throws Exception {
            lock.lock();
            try {
                // When the queue is full, add waits once on full for up to timeout milliseconds. A
                // false return means no signal came in time, and it becomes the "time out"
                // exception. A timeout of zero or less waits with no limit.
                if (cmdQueue.size() >= MAX) {
                    if (timeout > 0) {
                        if (!full.await(timeout, TimeUnit.MILLISECONDS)) {
                            throw new Exception("time out");
                        }
                    } else {
                        full.await();
                    }
                }
                cmdQueue.add(command);
                empty.signal();
            } catch (InterruptedException e) {
                PluginLogger.debug(e.getMessage());
                throw e;
            } finally {
                lock.unlock();
            }
        }

        public Command remove(long timeout) {
            Command cmd = null;

            lock.lock();
            try {
                // remove waits at most once, for up to timeout milliseconds, so poll can still
                // return null. full is signalled either way, which lets a blocked add proceed.
                if (cmdQueue.size() == 0) {
                    empty.await(timeout, TimeUnit.MILLISECONDS);
                }
                cmd = cmdQueue.poll();
                full.signal();
            } catch (InterruptedException e) {
                PluginLogger.debug(e.getMessage());
            } finally {
                lock.unlock();
            }

            return cmd;
        }

        public Command removeWithoutWait() {
            Command cmd = null;
            lock.lock();
            try {
                if (cmdQueue.size() > 0) {
                    cmd = cmdQueue.poll();
                }
            } finally {
                lock.unlock();
            }

            return cmd;
        }

        /**
         * Wakes every thread waiting in add or remove and leaves the queue contents unchanged.
         */
        public void close() {
            lock.lock();
            try {
                full.signalAll();
                empty.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    public static ArrayList<Command> getCommand() {
        synchronized (countTaskToExecute) {
            // Blocks on the counter's monitor while nothing is pending. An interrupt or stopFlag
            // ends the wait, and the queues are then drained anyway.
            while (countTaskToExecute.get() == 0 && !stopFlag.get()) {
                try {
                    countTaskToExecute.wait();
                } catch (InterruptedException e) {
                    PluginLogger
                        .error("Should not be here, handle the exception in the OnResponse method: "
                            + e.getMessage());
                    break;
                }
            }
        }

        ArrayList<Command> listCommand = new ArrayList<Command>();

        boolean bHasCmd = false;
        try {
            waitQLock.lock();
            Iterator<Map.Entry<Long, CommandQueue>> iter = commandQueue.entrySet().iterator();
            while (iter.hasNext()) {
                boolean bRemoveQ = false;
                Map.Entry<Long, CommandQueue> entry = iter.next();
                CommandQueue cmdQ = entry.getValue();
                Command cmd = null;
                // bRemoveQ ends true only if a command was taken and the queue was empty
                // afterwards. So a queue holding 2 commands yields both and is dropped from the
                // map, while a queue already empty on entry stays.
                do {
                    cmd = cmdQ.removeWithoutWait();
                    if (cmd != null) {
                        bRemoveQ = false;
                        listCommand.add(cmd);
                        bHasCmd = true;
                        if (cmdQ.getSize() == 0) {
                            bRemoveQ = true;
                        }
                    }
                } while (cmd != null);

                if (bRemoveQ) {
                    iter.remove();
                }
            }

            // Returning null instead of an empty list tells the worker loop there was nothing to
            // submit.
            if (!bHasCmd) {
                return null;
            }
        } finally {
            waitQLock.unlock();
        }

        return listCommand;
    }

    public static void stop() {
        stopFlag.set(true);
        synchronized (countTaskToExecute) {
            countTaskToExecute.notifyAll();
        }
    }

    /**
     * A command for an existing id is appended to that id's queue. Otherwise a new queue of
     * capacity 16 is created, and it is put into the map only after its first add succeeds. The
     * counter rises only when add returns normally.
     */
    public void executeCommand(long cmdId, String[] commander, ResponseListener listener) {
        Exception globalException = null;
        CommandQueue commandQ = null;

        waitQLock.lock();
        try {
            commandQ = commandQueue.get(cmdId);
            if (commandQ != null) {
                commandQ.add(new Command(cmdId, commander, listener), QWaitTime);
                countTaskToExecute.incrementAndGet();
                return;
            }

            commandQ = new CommandQueue(16);
            commandQ.add(new Command(cmdId, commander, listener), QWaitTime);
            countTaskToExecute.incrementAndGet();
            commandQueue.put(cmdId, commandQ);
        } catch (Exception e) {
            PluginLogger.error("Failed to add command:" + commander + " with exception:" + e.getMessage());
            globalException = e;
        } finally {
            waitQLock.unlock();
            // Notifies whenever a queue was found or created, even if add failed, so the worker
            // rechecks the counter.
            if (commandQ != null) {
                synchronized (countTaskToExecute) {
                    countTaskToExecute.notifyAll();
                }
            }
        }

        // The failure callback runs after waitQLock is released, with a null result and the
        // exception in ctx.error. Exceptions thrown by the listener are only logged.
        if (globalException != null) {
            try {
                TransmitCtx ctx = new TransmitCtx();
                ctx.error = globalException;
                listener.onResponse(null, ctx);
            } catch (Exception e) {
                PluginLogger.error("Should not be here, handle the exception in the OnResponse method: "
                    + e.getMessage());
            }
        }
    }

}

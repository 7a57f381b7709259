/*
 * Runs on the print thread as the job scheduler. A WHAT_RUN message without obj polls pendingJobs
 * every 100 ms and posts the oldest job as WHAT_PRINT. processJob waits for the job's cached image
 * data, builds and joins every command's bytes into one array, sends it with sendRequest, and
 * posts the next WHAT_RUN 500 ms later. Polling resumes only after a job is sent, times out or
 * throws, so jobs run one at a time.
 */
package app.ble.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.printer.StringUtil;

import com.galnotra.libnative.NativeManage;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>打印调度 Handler，根据打印任务与缓存的图像数据拼装各指令负载并下发。</p>
 */
public final class PrintHandler extends Handler {

    /** 打印管理器 */
    public final PrintManager manager;

    /**
     * <p>构造调度 Handler。</p>
     * @param manager 管理器实例
     * @param looper 调度线程消息循环
     */
    public PrintHandler(PrintManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    /**
     * <p>组装并下发单个打印任务。</p>
     * @param msg 待执行的消息，obj 为 {@link PrintJob}，arg1 为重试次数
     */
    public final void processJob(Message msg) {
        PrintJob job = (PrintJob) msg.obj;
        List<byte[]> imgData = null;
        int markerLength = 1;
        // An index of -1 means addImage was never called; there is no cache lookup, and
        // markerLength stays 1, the normal mode.
        if (PrintJob.getImageIndex(job) != -1) {
            imgData = (List<byte[]>) PrintManager.getCache(manager).get(PrintJob.getImageKey(job));
            if (imgData == null || imgData.isEmpty()) {
                // The first WHAT_PRINT has arg1 0, and each retry adds 1 every 100 ms. A message
                // with arg1 101 that still finds no data gives up after about 10 seconds, starts
                // the next job and reports "Send Timeout!".
                if (msg.arg1 > 100) {
                    sendEmptyMessage(PrintManager.WHAT_RUN);
                    PrintManager.notifyError(manager, PrintJob.getCallback(job),
                            PrintJob.getImageKey(job), "Send Timeout!");
                } else {
                    Message retry = obtainMessage();
                    retry.obj = job;
                    retry.what = PrintManager.WHAT_PRINT;
                    retry.arg1 = msg.arg1 + 1;
                    sendMessageDelayed(retry, 100L);
                }
                return;
            }
            // 缓存数据最后一项为标记数组，其长度决定指令拼装方式
            markerLength = imgData.get(imgData.size() - 1).length;
        }
        ArrayList<byte[]> payload = new ArrayList<>();
        for (int i = 0, n = PrintJob.getCommands(job).size(); i < n; i++) {
            Command cmd = (Command) PrintJob.getCommands(job).get(i);
            if (cmd == null) {
                continue;
            }
            if (i == PrintJob.getImageIndex(job)) {
                // The cached chunks take the place of the "img data" placeholder, and the trailing
                // marker array is removed again right after.
                if (imgData != null && !imgData.isEmpty()) {
                    payload.addAll(imgData);
                    payload.remove(payload.size() - 1);
                }
                continue;
            }
            byte[] cmdBytes = PrintManager.getConnection(manager).buildCommand(cmd.name, cmd.data);
            if (cmdBytes == null) {
                continue;
            }
            byte[] encoded = NativeManage.b(cmdBytes);
            // Marker length 2 keeps only ENABLE and DISENABLE. For example, [SET_DENSITY, ENABLE,
            // img, PAGE_NUM, DISENABLE] becomes [ENABLE, ENABLE_RB, chunks, DISENABLE_RB,
            // DISENABLE]. ENABLE is kept when ENABLE_RB is null, but DISENABLE is dropped when
            // DISENABLE_RB is null.
            if (markerLength == 2) {
                if (cmd.name.equals("ENABLE")) {
                    payload.add(encoded);
                    byte[] rb = PrintManager.getConnection(manager).buildCommand("ENABLE_RB", null);
                    if (rb == null) {
                        continue;
                    }
                    payload.add(NativeManage.b(rb));
                    continue;
                }
                // 此模式下只下发 ENABLE / DISENABLE 指令
                if (!cmd.name.equals("DISENABLE")) {
                    continue;
                }
                byte[] rb = PrintManager.getConnection(manager).buildCommand("DISENABLE_RB", null);
                if (rb == null) {
                    continue;
                }
                payload.add(NativeManage.b(rb));
            }
            payload.add(encoded);
        }
        // A blank name is filled from model. The model must be non-null for the check below;
        // otherwise the exception reaches handleMessage and fails the job.
        if (StringUtil.isEmpty(PrintManager.getConnection(manager).connectInfo.name)) {
            PrintManager.getConnection(manager).connectInfo.name =
                    PrintManager.getConnection(manager).connectInfo.model;
        }
        if (PrintManager.getConnection(manager).connectInfo.model.startsWith("P80")
                || PrintManager.getConnection(manager).connectInfo.model.startsWith("LTK-380")) {
            // Appended after all commands, only for models beginning with P80 or LTK-380.
            payload.add("PRINT\r\n".getBytes());
        }
        // Null entries are skipped in both sizing and copying, so chunks of 3 and 5 bytes join
        // into exactly 8 bytes.
        int total = 0;
        for (byte[] b : payload) {
            if (b != null) {
                total += b.length;
            }
        }
        byte[] joined = new byte[total];
        int j = 0;
        for (byte[] bytes : payload) {
            if (bytes != null) {
                System.arraycopy(bytes, 0, joined, j, bytes.length);
                j += bytes.length;
            }
        }
        // The job's cache entry is left in the cache after the send.
        PrintManager.getConnection(manager).sendRequest(joined, "PRINT_IMG",
                PrintJob.getImageKey(job), false, PrintJob.getCallback(job));
        sendEmptyMessageDelayed(PrintManager.WHAT_RUN, 500L);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Scheduler ticks have no obj; WHAT_PRINT messages carry a job. A WHAT_RUN message with an
        // obj is ignored.
        if (msg.obj == null) {
            if (msg.what == PrintManager.WHAT_RUN) {
                if (manager.pendingJobs.size() == 0) {
                    sendEmptyMessageDelayed(PrintManager.WHAT_RUN, 100L);
                } else {
                    try {
                        Message nextMsg = obtainMessage();
                        // remove(0) takes the oldest job, matching addJob's append at the end, so
                        // jobs run first in, first out.
                        nextMsg.obj = manager.pendingJobs.remove(0);
                        nextMsg.what = PrintManager.WHAT_PRINT;
                        sendMessage(nextMsg);
                    } catch (Exception ignored) {
                    }
                }
            }
        } else if (msg.what == PrintManager.WHAT_PRINT) {
            try {
                processJob(msg);
            } catch (Exception e) {
                // As on a timeout: the scheduler goes on with the next job, and the job's callback
                // hears of the failure.
                sendEmptyMessage(PrintManager.WHAT_RUN);
                PrintManager.notifyError(manager, PrintJob.getCallback((PrintJob) msg.obj),
                        PrintJob.getImageKey((PrintJob) msg.obj), String.valueOf(e));
            }
        }
    }
}

/*
 * Drives the module's print, self-test, status, mode-switch and continuous-print calls against
 * printers that run starts on local ports, then checks both the callbacks a script would get and
 * the exact bytes each printer received. Each test first sets up its printers and connection
 * slots, because every call is addressed to a slot by xh, and a call without xh lands on slot 0
 * here. Results arrive asynchronously, so each check waits through await with an expected count,
 * and received matches a port's whole byte stream against a pattern that ends in \z. Each test
 * uses its own ports, from 19110 to 19117.
 */
package com.dorrobex.zhaofei.xprinterplus;

import static com.gprinter.command.FactoryCommand.printSelfTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gprinter.command.FactoryCommand.printerMode;

import org.junit.Test;

public class PrintingTest extends HostCase {

    /**
     * Ending of the error callback for a print or self-test sent to a slot whose printer is in
     * another command mode; the text reads "please choose the correct printer command", and the
     * job name is put in front, as in printLabel + WRONG_MODE.
     */
    private static final String WRONG_MODE = " error {\"status\":false} {\"msg\":\"请选择正确的打印机指令\"}";

    /** Stand-in printers in ESC, TSC and CPCL mode on port, port + 1 and port + 2, connected in slots 0, 1 and 2. */
    private void threeModes(int port) throws Exception {
        // Relies on the order ESC, TSC, CPCL of printerMode.values(); reordering that enum would
        // move the modes between slots and break every mode expectation below.
        for (int i = 0; i < 3; i++) {
            run("[{printer:{port:" + (port + i) + ",mode:" + printerMode.values()[i] + "}}]");
            wifi(i, port + i);
        }
    }

    @Test
    public void printsReceiptLabelAndCpclEachInItsMode() throws Exception {
        threeModes(19110);
        // One row of each kind, with the text, barcode and QR data filled in per job so each
        // printer's bytes can be told apart.
        String rows = "[{lineType:'text',data:'%s'},{lineType:'code128',data:'%s'},{lineType:'qrcode',data:'%s'},"
                + "{lineType:'image',x:10,y:60,data:'examples/logo.png'}]";
        call("printReceipt", "{xh:0,rows:" + String.format(rows, "收据", "NO1", "Q-1") + "}");
        call("printLabel", "{xh:1,rows:" + String.format(rows, "标签", "L1", "Q-2") + "}");
        call("printCpcl", "{xh:2,rows:" + String.format(rows, "面单", "W1", "Q-3") + "}");
        String[] jobs = {"printReceipt", "printLabel", "printCpcl"};
        for (int i = 0; i < 3; i++) {
            // (i + 1) % 3 sends each job to the next slot, whose mode is wrong: receipt to TSC
            // slot 1, label to CPCL slot 2, CPCL to ESC slot 0. Each gets WRONG_MODE even though
            // rows is empty, so the mode check must run before the empty-content check.
            call(jobs[i], "{xh:" + (i + 1) % 3 + ",rows:[]}");
            // The right slot with no rows gives the "print content cannot be empty" error checked
            // below.
            call(jobs[i], "{xh:" + i + "}");
        }
        for (String job : jobs) {
            // Exactly one success per job, from the three full calls above.
            await(job + " success {\"status\":true}", 1);
            await(job + WRONG_MODE, 1);
            await(job + " error {\"status\":false} {\"msg\":\"打印内容不能为空\"}", 1);
        }
        // GB18030 text, GS k CODE128, GS ( k QR (model, store, print), GS v 0 raster 6 bytes x 24 rows, the state query.
        received("19110", q(gb("收据") + hex("1D6B4905") + "{BNO1" + hex("1D286B040031413200 1D286B0600315030") + "Q-1"
                + hex("1D286B0300315130 1D76300006001800")) + ".{144}" + q(hex("1D7201")) + "\\z");
        // The label carries the same 6 x 24 = 144 image bytes, then PRINT, SOUND and CASHDRAWER
        // close the job.
        received("19111", q(gb("TEXT 20,20,\"TSS24.BF2\",0,1,1,\"标签\"\r\nBARCODE 20,250,\"128\",100,1,0,2,2,\"L1\"\r\n"
                + "QRCODE 250,80,L,5,A,0,\"Q-2\"\r\nBITMAP 10,60,6,24,0,")) + ".{144}"
                + q("\r\nPRINT 1\r\nSOUND 2,100\r\nCASHDRAWER 1,255,255\r\n") + "\\z");
        // EG sends the image as hex, two characters per byte, so the 144 bytes appear as 288
        // characters of [0-9A-F].
        received("19112", q(gb("TEXT 4 0 0 30 面单\r\nBARCODE 128 1 1 100 0 0 W1\r\nB QR 0 0 M 2 U 6\r\nMA,Q-3\r\nENDQR\r\n"
                + "EG 6 24 10 60 ")) + "[0-9A-F]{288}\r\nPRINT\r\n\\z");
    }

    @Test
    public void selfTestStatusQueryAndModeSwitchFollowTheSlotsMode() throws Exception {
        threeModes(19113);
        for (int i = 0; i < 3; i++) {
            call("printTest", "{xh:" + i + "}");
            call("getPrinterStatus", "{xh:" + i + "}");
            // 2 - i gives slots 0, 1, 2 the commandType 2, 1, 0; the expected errors ("already in
            // label / receipt / waybill mode, no need to switch") show each request names the mode
            // the slot already has, so no switch bytes reach any printer.
            call("setPrinterCommandType", "{xh:" + i + ",commandType:" + (2 - i) + "}");
        }
        // Two successes, for ESC and TSC; the CPCL slot's self-test fails with WRONG_MODE.
        await("printTest success", 2);
        await("printTest" + WRONG_MODE, 1);
        await("getPrinterStatus success", 3);
        for (String mode : new String[]{"标签", "票据", "面单"}) {
            await("setPrinterCommandType error {\"status\":false} {\"msg\":\"打印机已处于" + mode + "模式，无需切换！\"}", 1);
        }
        // After the queries of the mode detection: the self-test page of the mode, then the mode's status query.
        String esc = hex("100402"), tsc = hex("1B213F"), cpcl = hex("1B68");
        // The detection queries go out in the order ESC, TSC, CPCL and end at the one the printer
        // answers, so this ESC printer sees one query before its self-test page.
        received("19113", "^" + q(esc + raw(printSelfTest(printerMode.ESC)) + esc) + "\\z");
        // The TSC printer sees the ESC query, then the TSC query, before its self-test page and
        // status query.
        received("19114", "^" + q(esc + tsc + raw(printSelfTest(printerMode.TSC)) + tsc) + "\\z");
        // The CPCL printer sees all three detection queries, then only its status query, since its
        // self-test call failed.
        received("19115", "^" + q(esc + tsc + cpcl + cpcl) + "\\z");
    }

    @Test
    public void setPrinterCommandTypeSwitchesTheModeAndClosesTheSlot() throws Exception {
        run("[{printer:{port:19116}}]");
        wifi(0, 19116);
        // Without xh the request goes to slot 0, whose printer starts in the default mode.
        call("setPrinterCommandType", "{commandType:1}");
        await("setPrinterCommandType success {\"status\":true}", 1);
        // Switching ends the connection, which is reported through the open connect callback as
        // "not connected".
        await("connectWifiByIpAndPort success {\"status\":true,\"message\":\"未连接\"}", 1);
        until("printer switched to TSC", () -> host.printers.get("19116").mode().equals("TSC"));
        state("[false,false,false,false]");
        wifi(0, 19116);
        // After reconnecting, the slot takes the printer's new TSC mode, so a label job is now
        // accepted.
        call("printLabel", "{rows:[{lineType:'cls'}]}");
        await("printLabel success {\"status\":true}", 1);
    }

    @Test
    public void continuityPrintCountsRoundsByPrinterReplies() throws Exception {
        run("[{printer:{port:19117}}]");
        wifi(0, 19117);
        String left = "continuityPrintStart success {\"status\":true,\"counts\":", receipt = "{rows:[{lineType:'text',data:'x'}]}";
        call("continuityPrintStart", "{counts:0}");
        // The error text reads "the number counts for continuous printing is empty".
        await("continuityPrintStart error {\"status\":false} {\"msg\":\"连续打印的数目counts为空\"}", 1);
        call("continuityPrintStart", "{counts:3}");
        // The first callback already reports 2 left. Replies then bring toast 1 with 1 left, toast
        // 2 with 0 left, and toast 3 with no further callback: three toasts for counts 3.
        await(left + "2}", 1);
        call("printReceipt", receipt);
        await("toast 连续打印 1", 1);
        await(left + "1}", 1);
        // A status query's reply also advances the run, not only a print.
        call("getPrinterStatus", "{}");
        await("toast 连续打印 2", 1);
        await(left + "0}", 1);
        call("printReceipt", receipt);
        await("toast 连续打印 3", 1);
        // Stopped after its first round, a run ends at the next reply.
        call("continuityPrintStart", "{counts:3}");
        // Counts in await are cumulative: this is the second "2 left", after the first run's.
        await(left + "2}", 2);
        call("continuityPrintStop", "{}");
        await("continuityPrintStop success {\"status\":true}", 1);
        call("printReceipt", receipt);
        await("toast 连续打印 1", 2);
        host.idle(1500);
        // After 1.5 s, "1 left" still appears once, from the first run, so the stopped run showed
        // its toast but reported no further countdown.
        assertEquals(1, count(left + "1}"));
        // Each round's timer thread ends once its step has run.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("MainActivity_sendContinuity")));
    }
}

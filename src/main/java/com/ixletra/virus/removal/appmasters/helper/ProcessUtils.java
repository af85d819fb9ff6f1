/*
 * Gathers process information in two ways: by running the ps and top shell commands and parsing
 * their text output into pids and CPU percentages, and by asking ActivityManager for running app
 * processes and their memory. Each shell-based method starts the command, waits for it to exit,
 * reads its output line by line and then destroys the process. A failure leaves the default result
 * in place: -1, null, or an empty or partial list. getRealTimeCpuInfoWithFilter builds on
 * getRealTimeCpuUsageList, and the other methods stand alone.
 */
package com.ixletra.virus.removal.appmasters.helper;

import android.app.ActivityManager;
import android.content.Context;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.pojo.AppDetail;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProcessUtils {
	/**
	 * Returns the pid from the first ps line whose text ends with endsWith, or -1 when no line
	 * matches, the command fails or the column is not a number.
	 */
	public static int getPid(String endsWith) {
		int result = -1;
		String txt = null;
		Process p = null;
		DataOutputStream ds = null;
		BufferedReader dis = null;
		try {
			p = Runtime.getRuntime().exec("ps");
			ds = new DataOutputStream(p.getOutputStream());
			dis = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ds.flush();
			// waitFor blocks until ps exits, and only then is its output read.
			p.waitFor();
		} catch (Throwable ex) {
		} finally {
			try {
				if (ds != null)
					ds.close();
				String inline;
				// Reading happens in finally, so it runs even when exec or waitFor threw; if exec
				// failed, dis is still null, the read throws and the catch leaves txt null.
				while ((inline = dis.readLine()) != null) {
					if (inline.endsWith(endsWith)) {
						txt = inline;
						break;
					}
				}
				p.destroy();
			} catch (Throwable ex) {
			}
			try {
				if (!StringUtils.isEmpty(txt)) {
					// the pid is the second column of the ps output
					String string = txt.replaceAll("\\s+", " ");
					// For example, "u0_a12   1234  567 ... com.foo" collapses to single spaces and
					// splits so that index 1 is "1234", giving 1234.
					result = Integer.valueOf(string.split(" ")[1]);
				}
			} catch (Throwable ex) {
			}
		}
		return result;
	}
	
	/**
	 * Builds one TaskInfo per running process that the system lists (ps shows only the app's own
	 * processes since Android 7); with currentUser, only the app processes of this user.
	 */
	public static ArrayList<TaskInfo> getRunningAppList(boolean currentUser) {
		ArrayList<TaskInfo> devices = new ArrayList<TaskInfo>();
		ApplicationEx app = ApplicationEx.getInstance();
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) app
		        .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// A null process list yields an empty result rather than an error.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// With currentUser false every listed process is kept; otherwise the process must
				// have an application uid that belongs to the calling user's profile.
				if (!currentUser || (android.os.Process.isApplicationUid(process.uid)
				        && android.os.UserHandle.getUserHandleForUid(process.uid).equals(android.os.Process.myUserHandle()))) {
					TaskInfo t = new TaskInfo();
					t.name = process.processName;
					t.pid = process.pid;
					// Memory is looked up separately for each kept pid.
					t.memorySize = MemoryUtils.getMemorySizebyPid(app, t.pid);
					devices.add(t);
				}
			}
		}
		return devices;
	}
	
	public static String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context
		        .getSystemService(Context.ACTIVITY_SERVICE);
		// Falls back to an empty string when the activity manager is unavailable or no listed
		// process has this pid.
		if (activityManager != null)
			for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses())
				if (appProcess.pid == pid)
					return appProcess.processName;
		return "";
	}
	
	public static int getRealTimeCpuInfoWithFilter() {
		int totalCPU = 0;
		// Sums the CPU percentages of up to 15 top rows, excluding this app and the top command;
		// rows at 12%, 5% and 3% give 20.
		List<AppDetail> devices = getRealTimeCpuUsageList(15, true);
		for (AppDetail device : devices) {
			totalCPU += device.cpuUsage;
		}
		return totalCPU;
	}
	
	public static AppDetail getRealTimeCpuInfoForName(String name) {
		DataOutputStream ds = null;
		BufferedReader dis = null;
		AppDetail c = null;
		Process p = null;
		try {
			// Lists at most 20 processes, so a process outside those rows is not found and null is
			// returned.
			p = Runtime.getRuntime().exec("top -d 1 -n 1 -s cpu -m 20");
			ds = new DataOutputStream(p.getOutputStream());
			dis = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ds.flush();
			p.waitFor();
		} catch (Throwable ex) {
		}
		try {
			if (ds != null)
				ds.close();
			String inline;
			int pidIndex = -1;
			int cpuIndex = -1;
			boolean start = false;
			while ((inline = dis.readLine()) != null) {
				// Lines are lowercased with Locale.ROOT, so name must be lowercase to equal the
				// last column.
				inline = inline.toLowerCase(Locale.ROOT);
				// Any lines before the header are skipped because start is still false.
				if (inline.contains("pid") && inline.contains("name")) {
					// header row gives the column positions
					String string = inline.replaceAll("\\s+", " ");
					if (string.startsWith(" "))
						string = string.substring(1);
					String[] s = string.split(" ");
					for (int i = 0; i < s.length; i++) {
						if (s[i].startsWith("pid")) {
							pidIndex = i;
						} else if (s[i].startsWith("cpu")) {
							cpuIndex = i;
						}
					}
					start = true;
					continue;
				} else if (start) {
					String string = inline.replaceAll("\\s+", " ");
					if (string.startsWith(" "))
						string = string.substring(1);
					String[] s = string.split(" ");
					String processName = s[s.length - 1];
					// A suffix after a colon is dropped, so "com.foo:remote" is matched as
					// "com.foo".
					if (processName.contains(":")) {
						String[] nameArr = processName.split(":");
						processName = nameArr[0];
					}
					if (processName.equals(name)) {
						c = new AppDetail();
						c.pid = Integer.valueOf(s[pidIndex]);
						// A column such as "7%" becomes 7; a non-integer value throws
						// NumberFormatException, which is logged and ends the scan.
						c.cpuUsage = Integer.valueOf(s[cpuIndex].replace("%", ""));
						c.packageName = processName;
						break;
					}
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
		} catch (Throwable ex) {
		}
		// Destroying the process also closes its streams.
		if (p != null)
			p.destroy();
		return c;
	}
	
	public static List<AppDetail> getRealTimeCpuUsageList(int count, boolean filterAppears) {
		Process p = null;
		DataOutputStream ds = null;
		BufferedReader dis = null;
		String inline;
		int pidIndex = -1;
		int cpuIndex = -1;
		List<AppDetail> devices = new ArrayList<AppDetail>();
		// count is passed to -m, which caps how many process rows top prints.
		String command = "top -d 1 -n 1 -s cpu -m " + count;
		try {
			p = Runtime.getRuntime().exec(command);
			ds = new DataOutputStream(p.getOutputStream());
			dis = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ds.flush();
			p.waitFor();
		} catch (Throwable ex) {
		}
		try {
			if (ds != null)
				ds.close();
			boolean start = false;
			while ((inline = dis.readLine()) != null) {
				// The default locale is used here, so under a Turkish locale "PID" lowercases to
				// "pıd" with a dotless i, which is why both spellings are accepted.
				inline = inline.toLowerCase();
				if ((inline.contains("pid") || inline.contains("pıd")) && inline.contains("name")) {
					// header row gives the column positions
					String string = inline.replaceAll("\\s+", " ");
					if (string.startsWith(" "))
						string = string.substring(1);
					String[] s = string.split(" ");
					for (int i = 0; i < s.length; i++) {
						if (s[i].startsWith("pid") || s[i].startsWith("pıd")) {
							pidIndex = i;
						} else if (s[i].startsWith("cpu")) {
							cpuIndex = i;
						}
					}
					start = true;
					continue;
				} else if (start) {
					String string = inline.replaceAll("\\s+", " ");
					if (string.startsWith(" "))
						string = string.substring(1);
					String[] s = string.split(" ");
					AppDetail c = new AppDetail();
					c.pid = Integer.valueOf(s[pidIndex]);
					c.cpuUsage = Integer.valueOf(s[cpuIndex].replace("%", ""));
					// As in getRealTimeCpuInfoForName, the name is the last column with any colon
					// suffix removed.
					c.packageName = s[s.length - 1];
					if (c.packageName.contains(":")) {
						String[] nameArr = c.packageName.split(":");
						c.packageName = nameArr[0];
					}
					// With filterAppears set, this app and the top command are dropped so that the
					// measurement does not count itself.
					if (filterAppears && (c.packageName.equals(ApplicationEx.getInstance().getPackageName()) || c.packageName.equals("top"))) {
						continue;
					}
					devices.add(c);
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
		if (p != null)
			p.destroy();
		return devices;
	}
}

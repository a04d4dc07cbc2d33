package torlatra.games.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * 异常处理工具。
 * 
 * <ul>
 * <li>提供一个接口用于处理捕获的异常 - {@link #handle(Throwable)}</li>
 * <li>提供一个开关切换异常处理逻辑，默认逻辑见{@link Exceptions#getDefaultExceptionHandlerLogic()}</li>
 * </ul>
 * @see Throwable#printStackTrace()
 * @see Log
 * @see Log#wtf(String, Throwable)
 */
public final class Exceptions {
	
	/**
	 * 本地记录日志（{@link Log}）
	 * 
	 * @see Log
	 * @see Log#wtf(String, Throwable)
	 */
	public static final int kLocalLog = 1;
	
	/**
	 * 上传至服务器（尚未实现上传）
	 */
	public static final int kServerLog = 1<<1;
	
	/**
	 * 打印异常堆栈。
	 */
	public static final int kRethrow = 1<<2;
	
	/**
	 * 打印异常堆栈，仅在未设置{@link #kRethrow}时生效。
	 */
	public static final int kSneakyRethrow = 1<<3;
	
	private static volatile int sExceptionHandlerLogic = getDefaultExceptionHandlerLogic();

	/**
	 * 处理异常，负责打印记录或者上传至服务器。
	 * 
	 * @param e 异常
	 * @see #kLocalLog
	 * @see #kRethrow
	 * @see #kServerLog
	 * @see #kSneakyRethrow
	 * @see #setExceptionHandlerLogic(int)
	 * @see Throwable#printStackTrace()
	 * @see Log#wtf(String, Throwable)
	 */
	public static final void handle(Throwable e) {
		
		final int handlerLogic = sExceptionHandlerLogic;
		
		if ((handlerLogic & kLocalLog) != 0)
			Log.wtf(Exceptions.class.getSimpleName(), e);
		
		if ((handlerLogic & kServerLog) != 0)
			uploadThrowableLog(e);
		
		if ((handlerLogic & kRethrow) != 0)
			e.printStackTrace();
		else if ((handlerLogic & kSneakyRethrow) != 0)
			Exceptions.<RuntimeException>sneakyThrow(e);
		
	}
	
	/**
	 * 设置全局的异常处理逻辑。
	 * 
	 * @param logic 这些flag的各种组合。
	 * @see #kLocalLog
	 * @see #kRethrow
	 * @see #kServerLog
	 * @see #kSneakyRethrow
	 * @see #getDefaultExceptionHandlerLogic()
	 */
	public static final void setExceptionHandlerLogic(int logic) {
		sExceptionHandlerLogic = logic;
	}
	
	private static void uploadThrowableLog(Throwable e) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
		PrintStream out = new PrintStream(buf);
		
		e.printStackTrace(out);
		out.flush();
		out.close();
		
		// TODO upload to server
	}
	
	private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
		t.printStackTrace();
	}
	
	/**
	 * 获取异常处理的默认逻辑。
	 * 
	 * @return 默认的处理逻辑
	 * @see #kLocalLog
	 * @see #kRethrow
	 * @see #kServerLog
	 * @see #kSneakyRethrow
	 * @see #setExceptionHandlerLogic(int)
	 */
	private static int getDefaultExceptionHandlerLogic() {
		return kLocalLog | kServerLog | kRethrow;
	}
	
}

package com.gitee.selrelor.beanfilter.context;

import com.gitee.selrelor.beanfilter.CodecScene;
import com.gitee.selrelor.beanfilter.RequestPhase;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Per-thread stack of the beans being written or read, so a filter can read the innermost one.
 */
public class LocalContext {
	/**
	 * One deque per thread, created on the first push and removed once empty, so idle threads keep
	 * nothing.
	 */
	private static final ThreadLocal<Deque<Env>> STACK = new ThreadLocal<Deque<Env>>();

	private LocalContext() {
	}
	/**
	 * Pushes an entry; each call is paired with {@link #exitingEnv()}.
	 * @param bean the bean, {@code null} when none exists yet
	 */
	public static void enteringEnv(Object bean, RequestPhase requestPhase, CodecScene codecScene) {
		Deque<Env> stack = STACK.get();
		if (stack == null) {
			stack = new ArrayDeque<Env>();
			STACK.set(stack);
		}
		// push adds at the head, so peek in current sees the innermost entry.
		stack.push(new Env(bean, requestPhase, codecScene));
	}
	/**
	 * Pops the innermost entry, so the enclosing one is current again.
	 */
	public static void exitingEnv() {
		Deque<Env> stack = STACK.get();
		// With no prior push on this thread the stack is null and this throws
		// NullPointerException.
		stack.pop();
		if (stack.isEmpty()) {
			// Removing the thread-local rather than keeping an empty deque leaves pooled threads
			// holding nothing.
			STACK.remove();
		}
	}
	/**
	 * @return the innermost bean, {@code null} outside any entry
	 */
	public static Object getBean() {
		Env env = current();
		return env == null ? null : env.bean;
	}
	/**
	 * @return the innermost phase, {@code null} outside any entry
	 */
	public static RequestPhase getRequestPhase() {
		Env env = current();
		return env == null ? null : env.requestPhase;
	}
	/**
	 * @return the innermost scene, {@code null} outside any entry
	 */
	public static CodecScene getCodecScene() {
		Env env = current();
		return env == null ? null : env.codecScene;
	}

	private static Env current() {
		Deque<Env> stack = STACK.get();
		// peek on the head gives the most recent push; null only when this thread has no stack.
		return stack == null ? null : stack.peek();
	}

	private static class Env {
		final Object bean;
		final RequestPhase requestPhase;
		final CodecScene codecScene;

		Env(Object bean, RequestPhase requestPhase, CodecScene codecScene) {
			this.bean = bean;
			this.requestPhase = requestPhase;
			this.codecScene = codecScene;
		}
	}
}

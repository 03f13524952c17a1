/*
 * Runs Task objects one after another and passes each result to the delegate, which is what starts
 * the next task. Tasks are kept on a Stack, so they run in reverse order of enqueue: A, B, C run
 * as C, B, A. One runNext call starts the chain. Calling it on an empty queue throws
 * EmptyStackException, so check isEmpty first.
 */
package com.sellevex.estorage.tasks;

import java.util.Stack;

public class TaskQueue<T> implements Callback<T> {
    private Task currentTask;
    private Callback<T> delegate;
    private Stack<Task> pendingTasks = new Stack<>();
    private volatile boolean cancelled = false;

    public TaskQueue(Callback<T> delegate) {
        super();
        this.delegate = delegate;
    }

    public void enqueue(Task task) {
        // The queue becomes the task's callback, replacing any callback set before.
        task.setCallback(this);
        pendingTasks.add(task);
    }

    @Override
    public void onResult(String message, Exception e, T result) {
        if(!cancelled) {
            currentTask = null;
            // The delegate hears about each task before the next one starts.
            delegate.onResult(message, e, result);
            if (!pendingTasks.empty()) {
                runNext();
            }
        }
    }

    public void runNext() {
        currentTask = pendingTasks.pop();
        currentTask.execute();
    }

    public boolean isEmpty() {
        return pendingTasks.empty();
    }
}

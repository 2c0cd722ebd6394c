/*
 * Keeps one immutable State and runs one Task at a time. start publishes a busy state on the
 * caller's thread, runs the task on the worker executor and publishes its result through the ui
 * executor. Exceptions are turned into a non-busy state with a message from explain. The observer
 * receives every state.
 */
package com.vellebex.reader;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

/** Ağ/kamera sonucunu yaşam döngüsünden bağımsız, düz model olarak taşır. */
final class ReaderSession {
    static final class State {
        final boolean busy;
        final String message, cameraPlate;
        State(boolean busy, String message, String cameraPlate) {
            this.busy = busy; this.message = message; this.cameraPlate = cameraPlate;
        }
    }

    interface Task { State run() throws Exception; }

    private final Executor worker, ui;
    private final Function<Exception, String> explain;
    private Consumer<State> observer;
    private State state;

    ReaderSession(Executor worker, Executor ui, Function<Exception, String> explain, String initial) {
        this.worker = worker;
        this.ui = ui;
        this.explain = explain;
        this.state = new State(false, initial, null);
    }

    void observe(Consumer<State> observer) {
        this.observer = observer;
        // A newly attached observer receives the current state right away.
        if (observer != null) observer.accept(state);
    }

    State state() { return state; }

    private void publish(State next) {
        state = next;
        Consumer<State> current = observer;
        if (current != null) current.accept(next);
    }

    boolean start(String startMessage, Task task) {
        // A second start while busy is refused and returns false, and the task is not run.
        if (state.busy) return false;
        publish(new State(true, startMessage, null));
        worker.execute(() -> {
            State result;
            try {
                result = task.run();
            } catch (Exception exception) {
                // Failures end the busy state and clear any camera plate.
                result = new State(false, explain.apply(exception), null);
            }
            State finalResult = result;
            ui.execute(() -> publish(finalResult));
        });
        return true;
    }

    void message(String message) {
        // Ignored while busy, so it cannot overwrite a running task's message; the task's result
        // replaces that message anyway.
        if (!state.busy) publish(new State(false, message, null));
    }

    String consumeCamera() {
        String plate = state.cameraPlate;
        // The plate can be read only once: it is cleared while the message is kept, so a second
        // call returns null.
        if (plate != null) publish(new State(false, state.message, null));
        return plate;
    }
}

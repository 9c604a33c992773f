/*
 * Registers chains of load work with the manager's processor so that parent tasks are registered
 * before their children. execute hands a job to the manager's executor that walks parents depth
 * first, registers each task not yet done, and then asks the processor to dispatch. Registration
 * fills the processor's shared maps: items by name, item name to group name, item name to the
 * names it waits on, and parent item name to the child item names waiting on it.
 */
package com.netease.cloudmusic.core.webcache;

import android.text.TextUtils;

import com.netease.cloudmusic.core.load.LoadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LoadTask {

    public String name;

    public List<LoadWork> items;

    public LoadManager manager;

    /**
     * Set as soon as register starts, even if it then returns early, so later walks skip this
     * task.
     */
    public boolean done;

    /**
     * Names of this task's own items, filled in the constructor; child tasks read them to learn
     * which names they wait on.
     */
    public List<String> dependencyNames;
    public List<LoadTask> dependencies;

    public LoadTask(final LoadManager manager, final String name,
                    final List<LoadWork> items) {
        this(manager, name, items, null);
    }

    public LoadTask(final LoadManager manager, final String name,
                    final List<LoadWork> items, final List<LoadTask> dependencies) {
        this.manager = manager;
        this.name = name;
        this.items = items;
        this.dependencies = dependencies;
        dependencyNames = new ArrayList<>();
        final int size = this.items.size();
        for (int i = 0; i < size; i++) {
            LoadWork item = this.items.get(i);
            dependencyNames.add(item.getName());
        }
    }

    public static void runWithDependencies(final LoadManager manager, final LoadTask task) {
        final List<LoadTask> dependencies = task.dependencies;
        if (dependencies != null) {
            final int size = dependencies.size();
            for (int i = 0; i < size; i++) {
                final LoadTask parent = task.dependencies.get(i);
                if (!parent.done) {
                    runWithDependencies(manager, parent);
                }
            }
        }
        // Example: for A with items a1 and a2 and B = A.then(b), starting B registers A first and
        // then B, with a1 and a2 as B's dependencies.
        register(manager, task);
    }

    public void execute() {
        manager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                runWithDependencies(manager, LoadTask.this);
                manager.getProcessor().dispatch();
            }
        });
    }

    public static void register(final LoadManager manager, final LoadTask task) {
        task.done = true;

        final HashSet<String> allDependencies = collectDependencyNames(task);
        final boolean hasDependency = !allDependencies.isEmpty();

        final LoadProcessor processor = manager.getProcessor();
        final HashMap<String, LoadWork> tasks = processor.getTasks();

        boolean allProcessed = true;
        if (hasDependency) {
            for (String id : allDependencies) {
                final LoadWork parent = tasks.get(id);
                // If any parent item is not yet in the task map, nothing of this task is
                // registered, though done is already true.
                if (parent == null) {
                    return;
                }
                // Items become runnable only if every parent item has succeeded; otherwise each
                // item below is marked blocked.
                allProcessed &= parent.getStatus() == LoadWork.STATUS_SUCCEEDED;
            }
        }

        // Only a task with no parents is bound to a group name; children made by then share the
        // name but are not bound.
        final boolean hasName = !hasDependency && !TextUtils.isEmpty(task.name);
        final HashMap<String, String> groups = processor.getBindings();
        // A name already bound to some item means this group was registered before, so it is not
        // added twice.
        if (hasName && groups.values().contains(task.name)) {
            return;
        }

        final HashMap<String, HashSet<String>> itemDependencies = processor.getItemDependencies();

        final int size = task.items.size();
        for (int i = 0; i < size; i++) {
            final LoadWork item = task.items.get(i);
            if (!allProcessed) {
                item.setStatus(LoadWork.STATUS_BLOCKED);
            }
            final String key = item.getName();
            tasks.put(key, item);
            if (hasName) {
                groups.put(key, task.name);
            }
            if (hasDependency) {
                itemDependencies.put(key, allDependencies);
            }
        }

        if (!hasDependency) {
            return;
        }

        final HashMap<String, HashSet<String>> dependencies = processor.getDependencyNames();
        // Builds the reverse map: each parent item name gains this task's item names, so in the
        // A/B example a1 and a2 each map to a set holding b.
        for (String dep : allDependencies) {
            final HashSet<String> parents = dependencies.get(dep);
            if (parents == null) {
                if (dep != null) {
                    dependencies.put(dep, new HashSet<>(task.dependencyNames));
                }
            } else {
                parents.addAll(task.dependencyNames);
            }
        }
    }

    public static HashSet<String> collectDependencyNames(LoadTask task) {
        final HashSet<String> results = new HashSet<>();
        final List<LoadTask> dependencies = task.dependencies;
        if (dependencies != null) {
            final int size = dependencies.size();
            for (int i = 0; i < size; i++) {
                results.addAll(dependencies.get(i).dependencyNames);
            }
        }
        return results;
    }

    public LoadTask createChild(final LoadWork item) {
        // The child keeps this task's manager and name, holds only the given item and has this
        // task as its single parent.
        return new LoadTask(manager, name,
                Collections.singletonList(item),
                Collections.singletonList(this));
    }

    /**
     * The next step of the chain: runs after this task's items have succeeded.
     */
    public LoadTask then(final LoadWork item) {
        return createChild(item);
    }

    /**
     * Registers this task with the tasks it depends on and runs what is ready.
     */
    public void start() {
        execute();
    }
}

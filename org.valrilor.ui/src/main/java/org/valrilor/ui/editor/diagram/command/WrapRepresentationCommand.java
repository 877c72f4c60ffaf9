/*
 * Works in three passes over the targets, all on the system that parents the first target. The
 * first pass creates the copies inside the new representation and fills a map from each original
 * element, port and role to its copy. The second pass uses that map to rebuild attachments, and
 * the third deletes the originals. Every model change goes through run, so the inherited command
 * list holds them in order for undo and redo. setTargetElements must be called before canExecute
 * or execute.
 */
package org.valrilor.ui.editor.diagram.command;

import static org.valrilor.ui.editor.diagram.command.PasteElementCommand.declared;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valrilor.acme.CommandHelper;
import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Encapsulates components and connectors of a system as a new component: the component gets a
 * representation whose system holds the elements, under their names and with their ports, roles
 * and the attachments among them, where they were, with the types they declare (the representation's
 * system declares the families of the system); the elements leave the system, and the new
 * component takes the place they covered. Attachments to elements outside the selection are
 * dropped. Undo reverts the model changes in reverse order.
 */
public class WrapRepresentationCommand extends RecordingCommand
{
    /**
     * Empty by default, so canExecute stays false until targets are set.
     */
    private List<IAcmeElementInstance> m_targets = Collections.emptyList();

    public WrapRepresentationCommand(String label)
    {
        super(label);
    }

    /**
     * The list is kept as passed; only the first target's parent is checked and used as the
     * system.
     */
    public void setTargetElements(List<IAcmeElementInstance> targets)
    {
        m_targets = targets;
    }

    @Override
    public boolean canExecute()
    {
        return !m_targets.isEmpty() && m_targets.get(0).getParent() instanceof IAcmeSystem;
    }

    @Override
    public void execute()
    {
        // Drops commands of any earlier execution, so that undo reverts only this run's changes.
        m_commands.clear();
        IAcmeSystem system = (IAcmeSystem) m_targets.get(0).getParent();
        IAcmeCommandFactory factory = system.getCommandFactory();
        // The new component, representation and copies instantiate no types.
        List<String> none = Collections.emptyList();
        try {
            IAcmeComponent wrapper = run(factory.componentCreateCommand(system,
                    ModelHelper.getUniqueName(system, "Encapsulated"), none, none));
            IAcmeSystem inner = run(factory.representationCreateCommand(wrapper, wrapper.getName() + "_Rep",
                    declared(system), none)).getSystem();
            // Keys are original elements, ports and roles. A port of an element outside the
            // selection has no entry, so its attachment is skipped below.
            Map<Object, Object> copies = new HashMap<Object, Object>();
            // Union of the targets' bounds; e.g. (0,0,50,50) and (100,20,40,40) give (0,0,140,60).
            Rectangle covered = null;
            for (IAcmeElementInstance element : m_targets) {
                IAcmeElementInstance copy;
                if (element instanceof IAcmeComponent) {
                    IAcmeComponent component = run(factory.componentCreateCommand(inner, element.getName(),
                            declared(element), none));
                    for (IAcmePort port : ((IAcmeComponent) element).getPorts()) {
                        copies.put(port, run(factory.portCreateCommand(component, port.getName(), declared(port),
                                none)));
                    }
                    copy = component;
                } else {
                    IAcmeConnector connector = run(factory.connectorCreateCommand(inner, element.getName(),
                            declared(element), none));
                    for (IAcmeRole role : ((IAcmeConnector) element).getRoles()) {
                        copies.put(role, run(factory.roleCreateCommand(connector, role.getName(), declared(role),
                                none)));
                    }
                    copy = connector;
                }
                copies.put(element, copy);
                Rectangle bounds = VisInfoManager.getBounds(element);
                VisInfoManager.setBounds(copy, bounds);
                // The first bounds are copied because union grows its receiver in place and would
                // otherwise change the element's own rectangle.
                covered = covered == null ? bounds.getCopy() : covered.union(bounds);
            }
            for (IAcmeElementInstance element : m_targets) {
                if (element instanceof IAcmeConnector) {
                    for (IAcmeRole role : ((IAcmeConnector) element).getRoles()) {
                        // Attachments are read from the original system, so this pass must run
                        // before the originals are deleted.
                        for (IAcmeAttachment attachment : system.getAttachments(role)) {
                            if (copies.containsKey(attachment.getPort())) {
                                run(factory.attachmentCreateCommand((IAcmePort) copies.get(attachment.getPort()),
                                        (IAcmeRole) copies.get(role)));
                            }
                        }
                    }
                }
            }
            for (IAcmeElementInstance element : m_targets) {
                run(CommandHelper.generateDeleteInstanceCommand(element));
            }
            // Non-null here, since canExecute needs at least one target.
            VisInfoManager.setBounds(wrapper, covered);
        } catch (AcmeException | RuntimeException e) {
            // Reverting the recorded commands restores the model, and clearing them makes canUndo
            // false before the failure is rethrown.
            Debug.errorln(e);
            undo();
            m_commands.clear();
            throw new IllegalStateException("Encapsulation failed", e);
        }
    }
}

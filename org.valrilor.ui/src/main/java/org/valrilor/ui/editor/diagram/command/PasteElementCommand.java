package org.valrilor.ui.editor.diagram.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.type.IAcmeInheritable;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.gef.EditPart;

/**
 * Pastes the components and connectors that {@link CopyElementCommand} put on the clipboard into
 * a system: each is created anew through the model's command factory, under a name free in the
 * system, with the types, ports or roles, properties and representations of the original, a little
 * below and to the right of it. Undo removes what was created.
 */
public class PasteElementCommand extends RecordingCommand
{
    /**
     * Pixels added to x and y of a pasted element and its ports; for example, an original at (100,
     * 50) is pasted at (120, 70).
     */
    private static final int OFFSET = 20;

    private final IAcmeSystem m_system;

    /**
     * @param target the part pasted into: the system it shows, or else the editor's system
     */
    public PasteElementCommand(EditPart target, DiagramEditor editor)
    {
        super("Paste");
        // Any other target pastes into the editor's system, which may be null; canExecute then
        // refuses.
        m_system = target.getModel() instanceof IAcmeSystem ? (IAcmeSystem) target.getModel() : editor.getSystem();
    }

    @Override
    public boolean canExecute()
    {
        return m_system != null && !CopyElementCommand.copiedElements().isEmpty();
    }

    @Override
    public void execute()
    {
        // Cleared so that a second execute does not keep the commands of an earlier paste.
        m_commands.clear();
        try {
            for (IAcmeElementInstance<?, ?> element : CopyElementCommand.copiedElements()) {
                // A name free in the target system, so pasting twice does not clash with the first
                // copy.
                IAcmeElementInstance<?, ?> copy = paste(element, m_system, ModelHelper.getUniqueName(m_system,
                        element.getName()));
                // getTranslated returns a new rectangle; the original's bounds stay as they are.
                VisInfoManager.setBounds(copy, VisInfoManager.getBounds(element).getTranslated(OFFSET, OFFSET));
                if (copy instanceof IAcmeComponent) {
                    // The diagram placed the ports on a grid cell: each goes where the original's is, moved as the copy.
                    for (IAcmePort port : ((IAcmeComponent) copy).getPorts()) {
                        // Ports are matched by name, since the copy's ports are new objects.
                        for (IAcmePort original : ((IAcmeComponent) element).getPorts()) {
                            VisualInformation info = VisInfoManager.getVisualInformation(original, false);
                            if (original.getName().equals(port.getName()) && info != null
                                    && info.getX() != VisualInformation.NO_POS_VALUE) {
                                VisInfoManager.setLocation(port, info.getLocation().getTranslated(OFFSET, OFFSET));
                            }
                        }
                    }
                }
            }
        } catch (AcmeException | RuntimeException e) {
            Debug.errorln(e);
            // Reverts the model commands that already ran, in reverse order, and clears them so
            // that the failed paste cannot be undone again.
            undo();
            m_commands.clear();
            throw new IllegalStateException("Paste failed", e);
        }
    }

    /**
     * Creates the copy of a component or connector in the system, under the name, with the
     * types, ports or roles, properties and representations of the original. A representation's
     * system gets copies of the components, connectors and attachments of the original's, and
     * the representation copies of its bindings.
     */
    private IAcmeElementInstance<?, ?> paste(IAcmeElementInstance<?, ?> element, IAcmeSystem system, String name)
            throws AcmeException
    {
        // The factory of the paste target is used even for elements created inside a
        // representation's system.
        IAcmeCommandFactory factory = m_system.getCommandFactory();
        IAcmeElementInstance<?, ?> copy;
        if (element instanceof IAcmeComponent) {
            IAcmeComponent component = run(factory.componentCreateCommand(system, name,
                    declared(element), instantiated(element)));
            for (IAcmePort port : ((IAcmeComponent) element).getPorts()) {
                // A port the original has from its type, the copy has from it too.
                if (!((IAcmeInheritable) port).isInherited()) {
                    copyProperties(port, run(factory.portCreateCommand(component, port.getName(),
                            declared(port), instantiated(port))));
                }
            }
            copy = component;
        } else {
            IAcmeConnector connector = run(factory.connectorCreateCommand(system, name,
                    declared(element), instantiated(element)));
            for (IAcmeRole role : ((IAcmeConnector) element).getRoles()) {
                if (!((IAcmeInheritable) role).isInherited()) {
                    copyProperties(role, run(factory.roleCreateCommand(connector, role.getName(),
                            declared(role), instantiated(role))));
                }
            }
            copy = connector;
        }
        copyProperties(element, copy);
        for (IAcmeRepresentation representation : element.getRepresentations()) {
            IAcmeSystem from = representation.getSystem();
            IAcmeRepresentation repCopy = run(factory.representationCreateCommand(copy, representation.getName(),
                    declared(from), instantiated(from)));
            IAcmeSystem inner = repCopy.getSystem();
            // The inner system takes the original inner system's name; the attachments and
            // bindings below refer to elements by name.
            run(factory.elementRenameCommand(inner, from.getName()));
            List<IAcmeElementInstance<?, ?>> children = new ArrayList<IAcmeElementInstance<?, ?>>(from.getComponents());
            children.addAll(from.getConnectors());
            for (IAcmeElementInstance<?, ?> child : children) {
                // A recursive call: children keep their own names and their original bounds,
                // without the offset.
                VisInfoManager.setBounds(paste(child, inner, child.getName()), VisInfoManager.getBounds(child));
            }
            for (IAcmeAttachment attachment : from.getAttachments()) {
                // Attachments are resolved by dotted name inside the new inner system, for example
                // "Server.p1" gives ["Server", "p1"]. This is why all children are pasted before
                // any attachment.
                run(factory.attachmentCreateCommand((IAcmePort) ModelHelper.getNamedDescendant(inner,
                        Arrays.asList(attachment.getReferencedPortName().split("\\."))),
                        (IAcmeRole) ModelHelper.getNamedDescendant(inner,
                                Arrays.asList(attachment.getReferencedRoleName().split("\\.")))));
            }
            // Bindings are copied by referenced name after the inner elements exist.
            for (IAcmeRepresentationBinding binding : representation.getBindings()) {
                run(factory.representationBindingCreateCommand(repCopy,
                        binding.getOuterReference().getReferencedName(), binding.getInnerReference().getReferencedName()));
            }
        }
        return copy;
    }

    private void copyProperties(IAcmePropertyBearer from, IAcmePropertyBearer to) throws AcmeException
    {
        for (IAcmeProperty property : from.getProperties()) {
            run(m_system.getCommandFactory().propertyCreateCommand(to, property.getName(), property.getType(),
                    property.getValue()));
        }
    }

    /**
     * Package visible because WrapRepresentationCommand uses it.
     */
    static List<String> declared(IAcmeElementInstance<?, ?> element)
    {
        return typeNames(element.getDeclaredTypes());
    }

    private static List<String> instantiated(IAcmeElementInstance<?, ?> element)
    {
        return typeNames(element.getInstantiatedTypes());
    }

    /**
     * Names in the iteration order of the references; empty if there are none.
     */
    private static List<String> typeNames(Iterable<? extends IAcmeElementTypeRef<?>> refs)
    {
        List<String> names = new ArrayList<String>();
        for (IAcmeElementTypeRef<?> ref : refs) {
            names.add(ref.getReferencedName());
        }
        return names;
    }
}

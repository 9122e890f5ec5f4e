/*
 * Runnable posted with a delay that shows the busy dialog only if it has not been cancelled by
 * then.
 */
package unnamed;

final class DelayedDialogShower
  implements Runnable
{
  private final BusyDialog dialog;

  DelayedDialogShower(SearchTask paramSearchTask, BusyDialog paramBusyDialog)
  {
    dialog = paramBusyDialog;
  }

  @Override
  public final void run()
  {
    if (!dialog.isCancelled())
      dialog.show();
  }
}

package com.belrilor.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrilor.mdp.art.Formulary;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;

import java.util.Vector;

/**
 * Lets the user choose the health plan whose coverage a formulary title shows. The choice is kept
 * per title under "/Formulary/SelectedPlan", and the topic on screen is redrawn for the new plan.
 */
public class FormularyPlanSelectionDialog extends Dialog implements AdapterView.OnItemClickListener
{
	private TopicActivity activity;
	private Title title;
	private Vector plans;

	/**
	 * The plan applies to the whole title, so the reference that asked for a plan (the formulary
	 * topic, or the plan link in it) is not needed beyond the topic the activity shows.
	 */
	public FormularyPlanSelectionDialog(TopicActivity activity, Title title, Reference reference)
	{
		super(activity);
		this.activity = activity;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setTitle("Select a Plan");

		Formulary formulary = title.getFormulary();
		// Without a formulary the list is empty.
		plans = formulary != null ? formulary.getPlans() : new Vector();

		ListView listView = (ListView) findViewById(android.R.id.list);
		// A zero cache color hint keeps the list background transparent while it scrolls.
		listView.setCacheColorHint(0);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new android.widget.ArrayAdapter(activity,
				android.R.layout.simple_list_item_single_choice, plans));
		listView.setOnItemClickListener(this);

		// The plan already chosen, if any, starts out checked.
		String selectedPlan = Controller.getController().getApplicationState().getStringValue(
				title.getDocumentId(), Formulary.FORMULARY_SELECTED_PLAN);
		// indexOf compares with equals, so a stored plan that is no longer offered leaves nothing
		// checked.
		int selected = selectedPlan != null ? plans.indexOf(selectedPlan) : -1;
		if (selected >= 0)
		{
			listView.setItemChecked(selected, true);
			listView.setSelection(selected);
		}
	}

	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The cast assumes the formulary's plans are Strings.
		String planName = (String) plans.elementAt(position);
		Controller controller = Controller.getController();
		controller.getApplicationState().setStringValue(title.getDocumentId(),
				Formulary.FORMULARY_SELECTED_PLAN, planName);
		// The choice is stored before the redraw, so setFormularyContent reads the new plan.
		controller.saveState();
		dismiss();
		activity.setFormularyContent();
	}
}

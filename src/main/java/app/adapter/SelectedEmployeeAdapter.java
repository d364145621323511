/*
 * Shows a read-only RecyclerView list of employees, one row per entry with user name and mobile
 * number. It keeps a reference to the list passed to the constructor, so changes made to that list
 * appear only after the owner calls one of RecyclerView's notify methods. Rows have no click
 * handling.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.model.Employee;

import java.util.ArrayList;

public class SelectedEmployeeAdapter extends RecyclerView.Adapter<SelectedEmployeeAdapter.SelectedEmployeeViewHolder> {

    /**
     * Package-private and the same object the caller passed in, so code in this package can read
     * or change the list the adapter draws from.
     */
    ArrayList<Employee> employees;

    public SelectedEmployeeAdapter(Context context, ArrayList<Employee> employees) {
        this.employees = employees;
    }

    @Override
    public SelectedEmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the layout for selected employees, which differs from the layout
        // EmployeeSelectAdapter uses for the checkbox list.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_for_mylead_employee_selected, parent,false);
        return new SelectedEmployeeViewHolder(view);
    }

    /**
     * Copies name and mobile straight from the Employee.
     */
    private void bindEmployee(SelectedEmployeeViewHolder holder, Employee employee, int position) {
            holder.nameView.setText(employee.getUserName());
            holder.numberView.setText(employee.getMobile());
    }

    @Override
    public int getItemCount() {
        return employees.size();
    }

    @Override
    public void onBindViewHolder(SelectedEmployeeViewHolder holder, int position) {
        Employee employee = employees.get(position);
        bindEmployee(holder, employee, position);
    }

    public class SelectedEmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView numberView;

        SelectedEmployeeViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            numberView = itemView.findViewById(R.id.tvNumber);
            LinearLayout rowLayout = itemView.findViewById(R.id.ll_row);
        }
    }
}

/*
 * Shows employees in a RecyclerView, one row per employee with user name, mobile number and a
 * checkbox, and lets the user toggle each employee's selected flag. The adapter keeps a reference
 * to the caller's list, and setEmployees swaps in a new one and redraws every row. Tapping the row
 * or the checkbox flips the flag stored on the Employee object and asks RecyclerView to rebind
 * that row, so the checkbox shown is read back from the model.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.model.Employee;

import java.util.ArrayList;

public class EmployeeSelectAdapter extends RecyclerView.Adapter<EmployeeSelectAdapter.EmployeeSelectViewHolder> {


    /**
     * Holds the same list object the caller passed in, so selection flags changed here are seen by
     * whoever else holds that list.
     */
    private ArrayList<Employee> employees;

    public EmployeeSelectAdapter(Context context, ArrayList<Employee> employees) {
            this.employees = employees;
        }



    private void bindEmployee(EmployeeSelectViewHolder holder, Employee employee, int position) {

        holder.nameView.setText(employee.getUserName());
        holder.numberView.setText(employee.getMobile());
    }

    @Override
    public EmployeeSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_for_mylead_employee, parent, false);
        return new EmployeeSelectViewHolder(view);
    }

    public class EmployeeSelectViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView numberView;
        LinearLayout rowLayout;
        CheckBox checkBox;

        EmployeeSelectViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            numberView = itemView.findViewById(R.id.tvNumber);
            rowLayout = itemView.findViewById(R.id.ll_row);
            checkBox = itemView.findViewById(R.id.checkBox_select);
        }
    }

    public void setEmployees(ArrayList<Employee> employees)
    {
        // Replaces the list by reference; the full refresh is needed because any row may now show
        // a different employee.
        this.employees = employees;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return employees.size();
    }

    @Override
    public void onBindViewHolder(EmployeeSelectViewHolder holder, final int position) {
        final Employee employee = employees.get(position);
        bindEmployee(holder, employee, position);
        // Set from the model on every bind because holders are recycled; without it a reused row
        // would keep the previous employee's tick.
        holder.checkBox.setChecked(employee.isSelected());
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row and the checkbox toggle the same flag, and notifyItemChanged rebinds the
                // row at the position captured during this bind, so the checkbox ends up matching
                // the flag.
                employee.setSelected(!employee.isSelected());
                notifyItemChanged(position);
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checkbox tap already changes the box itself; the rebind then sets it again
                // from the toggled flag, keeping view and model in step.
                employee.setSelected(!employee.isSelected());
                notifyItemChanged(position);
            }
        });
    }
}
